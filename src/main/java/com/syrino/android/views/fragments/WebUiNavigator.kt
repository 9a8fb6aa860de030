package com.syrino.android.views.fragments

import android.os.Bundle
import com.syrino.android.models.configs.Config
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.Event
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.models.json.data.space.TopicData
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.views.navigation.FragmentNavigator
import timber.log.Timber

/**
 * Opens pages of the web UI (under Config.serverUrl + "/web") in WebUiFragment: pages of the
 * network (inNetwork) or of one space (inSpace). A page shown with show() can hand a result back
 * under the returned request key.
 */
class WebUiNavigator private constructor(private val space: SpaceInfo?)
{
    /** One page, ready to show. */
    inner class Page internal constructor(private val title: String, private val url: String, private val external: Boolean)
    {
        /** Shows the page; the key is what its result (if any) comes back under. */
        fun show(): String = FragmentNavigator.showFragmentForResult(createFragment())

        /** Shows the page: [onShown] once it is on screen, [onFailed] when there is no page to show. */
        fun show(onShown: MNAction, onFailed: MNAction)
        {
            if (url.isBlank())
            {
                Timber.w("No web page to show for '$title'")
                MNCallback.safeInvoke(onFailed)
                return
            }
            show()
            MNCallback.safeInvoke(onShown)
        }

        private fun createFragment() = WebUiFragment().apply {
            arguments = Bundle().apply {
                putSerializable("uri", url)
                putSerializable("title", title)
                space?.let { putSerializable("space", it) }
                putBoolean("external", external)
            }
        }
    }

    private val title: String
        get() = space?.spaceTitle ?: Community.current().name

    private fun base(): String
    {
        val network = "${Config.serverUrl}/web/spaces/${Community.current().id}"
        return if (space == null || space.isNetwork) network else "$network/spaces/${space.spaceId}"
    }

    private fun page(path: String) = Page(title, base() + path, false)

    //region Pages
    fun settings(path: String = "") = page("/settings" + if (path.isEmpty()) "" else "/$path")
    fun chat() = page("/chat")
    fun createNetwork() = page("/networks/new")
    fun createTopic() = page("/topics/new")
    fun editTopic(topic: TopicData) = page("/topics/${topic.id}/edit")
    fun createArticle() = page("/articles/new")
    fun editArticle(card: FeedCard) = page("/articles/${card.postId}/edit")
    fun createEvent() = page("/events/new")
    fun editEvent(card: FeedCard) = page("/events/${card.postId}/edit")
    fun editEventInstance(card: FeedCard) = page("/events/${card.postId}/edit?instance=${EventCard.create(card).instanceIndex}")
    fun eventSettings(event: Event) = page("/events/${event.id}/settings")
    fun eventInstanceSettings(event: Event) = page("/events/${event.id}/settings?instance=${event.instanceIndex}")
    fun filteredCalendar() = page("/calendar")
    fun filteredCalendar(event: Event) = page("/calendar?event=${event.id}")
    fun textChat(event: Event) = page("/events/${event.id}/chat")
    fun invite(tab: String) = page("/invite" + if (tab.isEmpty()) "" else "/$tab")
    fun manageZoom() = page("/settings/zoom")
    fun billingInfo() = page("/settings/billing")
    /** Any web page, under its own title. */
    fun custom(title: String, url: String) = Page(title, url, true)
    //endregion

    companion object
    {
        @JvmStatic
        fun inNetwork() = WebUiNavigator(null)

        @JvmStatic
        fun inSpace(space: SpaceInfo) = WebUiNavigator(space)
    }
}
