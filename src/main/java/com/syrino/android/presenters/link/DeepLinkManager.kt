package com.syrino.android.presenters.link

import android.net.Uri
import com.syrino.android.presenters.App
import com.syrino.android.presenters.AppSession
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.dialogs.LoadingDialog
import timber.log.Timber
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Opens the app's links: finds the DeepLinkRouter handler whose @MNDeepLink route matches the
 * link's path (`{field}` a required segment, `(field)` an optional one, `*` the rest of the path),
 * fills a DeepLinkContext with its fields and query, fetches what the link needs, then invokes it.
 * A link whose route needs a session waits (deferred) until the main screen asks for it; one link
 * is handled at a time.
 */
object DeepLinkManager
{
    private class Route(val pattern: String, val handler: Method, val requiresUserSession: Boolean)
    {
        val segments = pattern.split(DeepLinkRouter.PATH_SEPARATOR).filter { it.isNotEmpty() }
        val literalCount = segments.count { !isField(it) && it != DeepLinkRouter.WILDCARD }
    }

    private class DeferredLink(val link: String, val showLoading: Boolean, val onResult: MNConsumer<DeepLinkResult>)

    private val routes: List<Route> by lazy { collectRoutes(DeepLinkRouter::class.java) }
    private var deferredLink: DeferredLink? = null
    private var isBusy = false

    @JvmStatic
    fun handleLink(link: String, showLoading: Boolean, onResult: MNConsumer<DeepLinkResult>)
    {
        Timber.d("Handling Deep Link: $link")

        if (App.isErrorState || App.isFailedState)
        {
            MNCallback.safeInvoke(onResult, DeepLinkResult.appError())
            return
        }
        if (isBusy)
        {
            MNCallback.safeInvoke(onResult, DeepLinkResult.busy())
            return
        }

        val builder = DeepLinkContext.Builder(link)
        val route = resolve(link, routes, builder)
        if (route == null)
        {
            Timber.w("No route for deep link: $link")
            MNCallback.safeInvoke(onResult, DeepLinkResult.unresolved())
            return
        }

        // Links that need a session wait for the main screen (handleDeferredLink).
        if (route.requiresUserSession && !(App.isNormalState && AppSession.isLoggedIn()))
        {
            Timber.d("Deferring deep link until a session is ready: $link")
            deferredLink = DeferredLink(link, showLoading, onResult)
            MNCallback.safeInvoke(onResult, DeepLinkResult.deferred())
            return
        }

        isBusy = true
        if (showLoading) LoadingDialog.showDark()
        builder.setSuccessHandler { finish(onResult, DeepLinkResult.success(), showLoading) }
        builder.setErrorHandler { finish(onResult, DeepLinkResult.endpointError(it), showLoading) }

        val context = builder.build()
        context.fetchRelevantData { context.invokeHandler() }
    }

    /** Opens the link that waited for a session, if any. */
    @JvmStatic
    fun handleDeferredLink(onResult: MNConsumer<DeepLinkResult>)
    {
        val link = deferredLink
        if (link == null)
        {
            MNCallback.safeInvoke(onResult, DeepLinkResult.nothingDeferred())
            return
        }
        deferredLink = null
        handleLink(link.link, link.showLoading) { result ->
            MNCallback.safeInvoke(link.onResult, result)
            MNCallback.safeInvoke(onResult, result)
        }
    }

    @JvmStatic
    fun clearDeferredLink()
    {
        deferredLink = null
    }

    private fun finish(onResult: MNConsumer<DeepLinkResult>, result: DeepLinkResult, showLoading: Boolean)
    {
        isBusy = false
        if (showLoading) LoadingDialog.close()
        MNCallback.safeInvoke(onResult, result)
    }

    /** The handlers of the router class: its static methods that carry @MNDeepLink. */
    private fun collectRoutes(routerClass: Class<*>): List<Route>
    {
        val methods = routerClass.declaredMethods
        return methods.mapNotNull { method ->
            val annotation = method.getAnnotation(MNDeepLink::class.java) ?: return@mapNotNull null
            // Kotlin's @JvmStatic keeps an instance twin; the context invokes the static one.
            val handler = if (Modifier.isStatic(method.modifiers)) method
            else methods.firstOrNull { Modifier.isStatic(it.modifiers) && it.name == method.name
                                       && it.parameterTypes.contentEquals(method.parameterTypes) } ?: return@mapNotNull null
            Route(annotation.value, handler, annotation.requiresUserSession)
        }.distinctBy { it.handler }
    }

    /** The route the link matches (the most literal segments win), with its fields set on the builder. */
    private fun resolve(link: String, routes: List<Route>, builder: DeepLinkContext.Builder): Route?
    {
        val uri = Uri.parse(link)
        // Web links carry the route in the path; the app's own scheme starts it at the host.
        val path = if (uri.scheme == null || uri.scheme!!.startsWith("http")) uri.path.orEmpty()
                   else uri.host.orEmpty() + uri.path.orEmpty()
        val linkSegments = path.split(DeepLinkRouter.PATH_SEPARATOR).filter { it.isNotEmpty() }

        val route = routes.filter { match(it.segments, linkSegments) != null }.maxByOrNull { it.literalCount } ?: return null
        val fields = match(route.segments, linkSegments)!!

        fields.longs.forEach { (name, value) -> builder.setPathField(name, value) }
        fields.strings.forEach { (name, value) -> builder.setPathField(name, value) }
        fields.wildcard?.let { builder.setWildcardCapture(it) }
        val query = HashMap<String, List<String>>()
        if (uri.isHierarchical) uri.queryParameterNames.forEach { query[it] = uri.getQueryParameters(it) }
        builder.setQueryFields(query)
        builder.setTargetMethod(route.handler)
        builder.setAppReadyState(route.requiresUserSession)
        return route
    }

    private class Fields
    {
        val longs = ArrayList<Pair<String, Long>>()
        val strings = ArrayList<Pair<String, String>>()
        var wildcard: ArrayList<String>? = null
    }

    /** The fields the link fills in the route, or null when it does not match. */
    private fun match(routeSegments: List<String>, linkSegments: List<String>): Fields?
    {
        val fields = Fields()
        var position = 0
        for (segment in routeSegments)
        {
            val value = linkSegments.getOrNull(position)
            when
            {
                segment == DeepLinkRouter.WILDCARD ->
                {
                    fields.wildcard = ArrayList(linkSegments.drop(position))
                    return fields
                }
                segment in DeepLinkRouter.ALL_OPTIONAL_FIELDS ->
                {
                    if (value == null) continue
                    if (!addField(fields, segment, value)) return null
                    position++
                }
                isField(segment) ->
                {
                    if (value == null || !addField(fields, segment, value)) return null
                    position++
                }
                else ->
                {
                    if (value != segment) return null
                    position++
                }
            }
        }
        return if (position == linkSegments.size) fields else null
    }

    /** Id fields take whole numbers only; string fields take any segment. */
    private fun addField(fields: Fields, segment: String, value: String): Boolean
    {
        if (segment in DeepLinkRouter.ALL_ID_FIELDS)
        {
            val id = value.toLongOrNull() ?: return false
            fields.longs.add(segment to id)
        }
        else
        {
            fields.strings.add(segment to value)
        }
        return true
    }

    private fun isField(segment: String): Boolean = segment in DeepLinkRouter.ALL_FIELDS
}
