/*
 * Wraps a feed card holding an event post and exposes the event's title, recurrence, instance
 * index and badge, along with permission checks for the options menu. Deletion goes through the
 * network presenter and then marks the feed dirty. An RSVP goes through the event, then the card
 * is refreshed and the shared feed store updated. The see-all flow opens a filtered calendar,
 * reads the chosen instance from its result and fetches it into the same event. Every create path
 * sets context, which badge visibility, item notifications and result handlers read.
 */
package com.syrino.android.models.data.cards

import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.iff
import com.syrino.android.models.data.Event
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.FeedContext
import com.syrino.android.models.data.Post
import com.syrino.android.models.data.User
import com.syrino.android.models.global.AppModel
import com.syrino.android.models.json.data.EventData
import com.syrino.android.models.json.data.EventInstanceData
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.FeedStatus
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.JsonConverter
import com.syrino.android.presenters.utils.SubscriptionHandler
import com.syrino.android.providers.PostProviderContext
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.fragments.MBFragment
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.utils.DialogUtil
import timber.log.Timber

class EventCard private constructor(card: FeedCard) : PostCard(card) {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(
            card: FeedCard = FeedCard(),
            provider: PostProviderContext = PostProviderContext.EMPTY
        ): EventCard {
            return EventCard(card).apply { this.context = provider }
        }

        @JvmStatic
        @JvmOverloads
        fun create(
            eventInstanceData: EventInstanceData,
            provider: PostProviderContext = PostProviderContext.EMPTY
        ): EventCard {
            // Instance data is lifted into event data, then wrapped in a Post and a FeedCard, so
            // the card reads it like any feed event.
            val feedCard = FeedCard(Post(EventData.createFromInstance(eventInstanceData)))
            return EventCard(feedCard).apply {
                this.context = provider
            }
        }

        @Deprecated("Legacy Use Only")
        @JvmStatic
        fun createLegacy(card: FeedCard, provider: MBFragment): EventCard {
            // A fragment that is not a PostProviderContext gets the EMPTY context instead of
            // failing the cast.
            return EventCard(card).apply { this.context = provider as? PostProviderContext ?: PostProviderContext.EMPTY }
        }
    }

    val title: String
        get() = card.postTitle

    val event: Event
        get() = card.post.event

    val isRecurring get() = event.isRecurring

    /**
     * Non-recurring events have no instance, so callers get an empty index.
     */
    val instanceIndex: String
        get() = if (isRecurring) event.currentInstance.index else ""

    val eventBadgeType: Int
        get() = event.eventBadgeType

    val eventBadge: BadgeModel
        get() = event.getEventBadge()

    // No badge for badge types 0 and 30, nor in the detail feed context
    val shouldShowBadge: Boolean
        get() = (eventBadgeType != 0) &&
            context.feedContext != FeedContext.DETAIL &&
            eventBadgeType != 30

    /**
     * The event badge counts as a visible tag even when the base card has none.
     */
    override fun hasVisibleFeedTags(): Boolean {
        return shouldShowBadge || super.hasVisibleFeedTags()
    }

    override val cheeringEnabled get() = false

    override val locationEnabled get() = false

    //region <--options menu-->
    override val canCurrentUserEdit get() = (User.current().isHostOf(this.owningSpaceTag) && !event.isZoomType)
            || isCurrentUserPost

    /**
     * Unlike editing, messaging is allowed for hosts of Zoom-type events too.
     */
    val canCurrentUserMessage get() = User.current().isHostOf(this.owningSpaceTag) || isCurrentUserPost

    val canCurrentUserEditSettings get() = (User.current().isHostOf(this.owningSpaceTag) && !event.isZoomType)
            || isCurrentUserPost

    fun delete(
        handler: SubscriptionHandler,
        instanceOnly: Boolean,
        onSuccess: MNAction,
        onError: MNConsumer<CommandError>
    ) {
        // Plain delete sends no RSVP responses and an empty message.
        deleteWithMessage(handler, instanceOnly, listOf(), "", onSuccess, onError)
    }

    fun deleteWithMessage(
        handler: SubscriptionHandler,
        instanceOnly: Boolean,
        rsvpResponses: List<String>,
        message: String,
        onSuccess: MNAction,
        onError: MNConsumer<CommandError>
    ) {
        NetworkPresenter.deleteEvent(
            handler,
            event.id,
            (instanceOnly && isRecurring).iff(instanceIndex, ""),
            rsvpResponses,
            message,
            {
                // The feed is flagged dirty before the success callback runs.
                FeedStatus.getInstance().setIsFeedDirty(true)
                MNCallback.safeInvoke(onSuccess)
            },
            onError
        )
    }

    //endregion
    //region <--actions-->
    fun handleRsvpClick(
        handler: SubscriptionHandler,
        response: String,
        onComplete: MNAction
    ) = event.handleRsvpClick(
        handler,
        response,
        {
            // After the RSVP succeeds, the card is refreshed before the feed store is touched.
            refresh(
                handler,
                {
                    // The shown instance is kept across updateFeed and set back afterwards, so a
                    // recurring card stays on the instance the user was viewing.
                    val currentInstance = this.event.currentInstance

                    val feeds = AppModel.getInstance().feeds
                    feeds.updateFeed(card.feedData)
                    this.event.setCurrentInstance(currentInstance)

                    this.context.notifyItemChanged(this)
                    // On every success and error path the loading dialog is closed and onComplete
                    // runs.
                    LoadingDialog.close()

                    onComplete.run()
                },
                {
                    LoadingDialog.close()
                    DialogUtil.showError(it)
                    onComplete.run()
                }
            )
        },
        {
            LoadingDialog.close()
            DialogUtil.showError(it)

            onComplete.run()
        }
    )

    fun handleSeeAllClick() {
        // Only recurring events have instances to choose from.
        if (!this.isRecurring) return

        context.registerFragmentResultHandler(
            WebUiNavigator.inNetwork()
                .filteredCalendar(this.event)
                .show()
        ) { _, data ->
            data as String
            // The result is cast to String first, so a non-String result throws. An empty calendar
            // result ends the handler without loading anything.
            val rtaData = JsonConverter.deserializeRtaCalendarData(data)
            if (!rtaData.isNotEmpty()) return@registerFragmentResultHandler

            Timber.d("Switching to Instance ${rtaData.instanceIndex}")

            // The dark loading dialog is closed in both the success and error callbacks of
            // fetchInstance.
            LoadingDialog.showDark()
            this.event.fetchInstance(
                FragmentNavigator.getCurrentFragment(),
                rtaData.instanceIndex,
                {
                    // The whole list is notified because the event now carries a different
                    // instance.
                    context.notifyDataSetChanged()
                    LoadingDialog.close()
                },
                { error ->
                    LoadingDialog.close()
                    // An error without a message falls back to a generic retry string.
                    ToastUtil.showError(error.message ?: getString(R.string.error_try_again))
                }
            )
        }
    }
    //endregion
}
