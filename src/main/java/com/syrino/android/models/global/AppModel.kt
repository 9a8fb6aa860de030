package com.syrino.android.models.global

import android.graphics.Bitmap
import android.os.Bundle
import com.syrino.android.extensions.withPostId
import com.syrino.android.models.data.CourseState
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.FeedContext
import com.syrino.android.models.data.FeedsContainer
import com.syrino.android.models.data.LegacyDraftPost
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.FeedData
import com.syrino.android.models.json.data.MessageData
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.presenters.utils.BroadcastUtil
import java.util.concurrent.TimeUnit

/**
 * What the app holds while it runs: the main feed, the chat, the post being written, the course
 * states, and the cards other screens show, so that a change made in one screen (an edited or
 * deleted post) reaches them.
 */
class AppModel private constructor()
{
    val feeds = FeedsContainer()
    val chat = Chat()
    val draftPost = LegacyDraftPost()
    var feedContext: Int = FeedContext.MAIN
    var screenShot: Bitmap? = null
    var unreadChatCount: Int = 0

    private val courseStates = HashMap<Long, CourseState>()
    private val updateModels = ArrayList<FeedCard>()
    private val discoveryUpdateModels = ArrayList<SearchResultData>()

    private var shouldShowNewActivityBadge = false
    private var lastNewActivityBadgeDismissal = 0L

    fun initialize()
    {
        feeds.clear()
        chat.conversations = emptyList()
        chat.messages.clear()
        draftPost.reset()
        courseStates.clear()
        updateModels.clear()
        discoveryUpdateModels.clear()
        unreadChatCount = 0
    }

    fun addFeeds(items: List<FeedData>) = feeds.addFeeds(items)

    fun reloadFeeds(items: List<FeedData>) = feeds.reloadFeeds(items)

    //region Course states
    fun getCurrentCourseState(spaceId: Long): CourseState =
        courseStates.getOrPut(spaceId) { CourseState(SpaceInfo.createFromCurrentNetwork()) }

    fun putCourseState(spaceId: Long, state: CourseState)
    {
        courseStates[spaceId] = state
    }
    //endregion

    //region Cards shown elsewhere, updated when a post changes
    fun addToUpdateModelsList(card: FeedCard)
    {
        updateModels.add(card)
    }

    /** Drops the card added last (the screen that added it is closing). */
    fun removeFromUpdateModelsList()
    {
        if (updateModels.isNotEmpty()) updateModels.removeAt(updateModels.size - 1)
    }

    fun addDiscoveryResultsToUpdateModelsList(results: List<SearchResultData>)
    {
        discoveryUpdateModels.addAll(results)
    }

    fun removeDiscoveryResultsFromUpdateModelsList(results: List<SearchResultData>)
    {
        discoveryUpdateModels.removeAll(results.toSet())
    }

    /** Puts the card's post into every held copy, or removes it everywhere when deleted. */
    fun updatePostInModels(card: FeedCard, deleted: Boolean)
    {
        if (deleted)
        {
            removePostInModels(card.postId)
            return
        }
        feeds.updateFeed(card.feedData)
        updateModels.filter { it.postId == card.postId && it !== card }.forEach { it.feedData.post = card.postData }
        discoveryUpdateModels.filter { it.isPost && it.post.id == card.postId }.forEach { it.post = card.postData }
    }

    /** Drops the post from every held copy and tells the feeds on screen (event:data:post_removed). */
    fun removePostInModels(postId: Long)
    {
        feeds.removePost(postId)
        discoveryUpdateModels.removeAll { it.isPost && it.post.id == postId }
        BroadcastUtil.sendLocalBroadcast("event:data:post_removed", Bundle().withPostId(postId))
    }
    //endregion

    //region New-activity badge: a dismissed badge stays down for a while
    fun setShouldShowNewActivityBadge(shouldShow: Boolean)
    {
        shouldShowNewActivityBadge = shouldShow
    }

    fun shouldShowNewActivityBadge(): Boolean = shouldShowNewActivityBadge

    fun trackNewActivityBadgeDismissed()
    {
        lastNewActivityBadgeDismissal = System.currentTimeMillis()
    }

    fun shouldNewActivityBadgeBeThrottled(): Boolean =
        System.currentTimeMillis() - lastNewActivityBadgeDismissal < NEW_ACTIVITY_BADGE_THROTTLE
    //endregion

    /**
     * The conversations list and the messages that came in while the app runs.
     */
    class Chat
    {
        var conversations: List<Any> = emptyList()
        val messages = ArrayList<MessageData>()

        fun addMessage(message: MessageData)
        {
            messages.add(message)
        }
    }

    companion object
    {
        private val NEW_ACTIVITY_BADGE_THROTTLE = TimeUnit.MINUTES.toMillis(5)
        private val instance = AppModel()

        @JvmStatic
        fun getInstance(): AppModel = instance
    }
}
