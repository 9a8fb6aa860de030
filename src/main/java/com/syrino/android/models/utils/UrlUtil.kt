package com.syrino.android.models.utils

import android.net.Uri
import android.util.Patterns
import com.syrino.android.models.configs.Config
import com.syrino.android.presenters.link.DeepLinkManager
import com.syrino.android.presenters.utils.AppUtil

/** (The complete form: it replaces src/.../UrlUtil.kt once DeepLinkManager is in src.) */
object UrlUtil
{
    private const val MUAT_PARAM = "muat"

    @JvmStatic
    fun isHttpLink(url: String?): Boolean =
        url != null && (url.startsWith("http://", true) || url.startsWith("https://", true))

    /** Every web address in the text, in order. */
    @JvmStatic
    fun findUrlsInString(text: String): List<String>
    {
        val matcher = Patterns.WEB_URL.matcher(text)
        val urls = mutableListOf<String>()
        while (matcher.find()) urls.add(matcher.group())
        return urls
    }

    /** The parts joined by single slashes: ("a/", "/b", "c") gives "a/b/c". */
    @JvmStatic
    fun concatenatePaths(vararg parts: String): String =
        parts.map { it.trim('/') }.filter { it.isNotEmpty() }.joinToString("/")

    /** True when the URL asks for the user's mobile access token (a "muat" query parameter). */
    @JvmStatic
    fun requiresMuat(url: String?): Boolean =
        url != null && runCatching { Uri.parse(url).getQueryParameterNames().contains(MUAT_PARAM) }.getOrDefault(false)

    /** The URL with the token as the value of its "muat" parameter. */
    @JvmStatic
    fun fillPlaceholderMuat(url: String, token: String): String
    {
        val uri = Uri.parse(url)
        val builder = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames)
        {
            if (name == MUAT_PARAM) builder.appendQueryParameter(name, token)
            else uri.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
        }
        return builder.build().toString()
    }

    /**
     * Opens a tapped link: the app's own links (its scheme, or the server's web pages) through the
     * deep link router, and any other link, or one no route knows, in the browser.
     */
    @JvmStatic
    fun handleUrl(url: String)
    {
        val uri = Uri.parse(url)
        val isOwn = uri.scheme == Config.linkSchemeProtocol || uri.host == Uri.parse(Config.serverUrl).host
        if (!isOwn)
        {
            AppUtil.launchBrowser(url)
            return
        }
        DeepLinkManager.handleLink(url, true) { result ->
            if (result.errorCode == 100 && isHttpLink(url)) AppUtil.launchBrowser(url)
        }
    }
}
