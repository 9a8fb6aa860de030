/*
 * Turns one target into a screen. A companion factory wraps the target: a card, a post or space id
 * in a private wrapper, a topic, or a SpaceInfo. The factory also records whether the about popup
 * is wanted. The option methods set fields and return the same instance, and go dispatches on the
 * target's type. Id targets are first fetched with the main activity as handler, then follow the
 * same openCard or openSpace path as loaded targets. Each path ends in show, PlanAboutLauncher,
 * the pop to the main feed, or fail; each of these closes the optional loading dialog and calls a
 * handler.
 */
package com.syrino.android.presenters

import android.content.Intent
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.Post
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.CourseHelper
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.FilteredFeedFragment
import com.syrino.android.views.fragments.about.AboutSpaceFragment
import com.syrino.android.views.fragments.about.AboutTopicFragment
import com.syrino.android.views.fragments.content.PostDetailFragment
import com.syrino.android.views.fragments.content.TableOfContentsFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.utils.DialogUtil
import timber.log.Timber

/**
 * Opens content: a card or post in its detail screen, a space in its landing screen (its feed,
 * its table of contents for courses, its about screen for non-members, its plan for paid spaces),
 * a topic's feed, or the about screen of a space or the network. Built with the select... entries
 * and the with... options, then go().
 */
class ContentController private constructor(private val target: Any?, private val forAboutPopup: Boolean)
{
    /**
     * These wrappers keep a post id apart from a space id, though both are Long, so go can tell
     * them apart by type.
     */
    private class PostId(val id: Long)
    private class SpaceId(val id: Long)
    private class Topic(val space: SpaceInfo)

    /**
     * The content-type filter for feed screens. Null means unfiltered, and for the current network
     * an unfiltered request returns to the main feed instead of pushing a new one.
     */
    private var contentType: String? = null
    private var feedOverride = false
    private var tableOfContentsOverride = false
    private var forceRefreshCourse = false
    private var forceSkipPlanAboutPage = false
    private var instanceIndex: String? = null
    /**
     * -1 means no comment to scroll to. Any id from 0 up takes precedence over startNewComment in
     * openCard.
     */
    private var scrollToCommentId = -1L
    private var startNewComment = false
    private var spinner = false
    private var onSuccess: MNAction = MNAction {}
    /**
     * By default a failure is shown to the user in an error dialog. withLoggingErrorHandler only
     * logs it.
     */
    private var onError: MNConsumer<CommandError> = MNConsumer { DialogUtil.showError(it) }
    private var onDismiss: MNConsumer<Intent>? = null

    //region Options
    fun withContentType(contentType: String) = apply { this.contentType = contentType }
    fun withFeedOverride(feedOverride: Boolean) = apply { this.feedOverride = feedOverride }
    fun withTableOfContentsOverride(enabled: Boolean) = apply { this.tableOfContentsOverride = enabled }
    fun withForceRefreshCourse(force: Boolean) = apply { this.forceRefreshCourse = force }
    fun withForceSkipPlanAboutPage(skip: Boolean) = apply { this.forceSkipPlanAboutPage = skip }
    fun withInstanceIndex(instanceIndex: String?) = apply { this.instanceIndex = instanceIndex }
    fun withScrollToCommentId(commentId: Long) = apply { this.scrollToCommentId = commentId }
    // The detail and about screens open at their top: these positions are not kept.
    fun withScrollToCourseMaterial() = this
    fun withScrolledToBottom(@Suppress("UNUSED_PARAMETER") scrolled: Boolean) = this
    fun withStartNewComment() = apply { this.startNewComment = true }
    fun withSpinner(spinner: Boolean) = apply { this.spinner = spinner }
    fun withSuccessHandler(onSuccess: MNAction) = apply { this.onSuccess = onSuccess }
    fun withErrorHandler(onError: MNConsumer<CommandError>) = apply { this.onError = onError }
    fun withLoggingErrorHandler() = apply { this.onError = MNConsumer { Timber.w("Could not open content: %s", it.message) } }
    /** Told when the screen opened as a popup is closed, with what it returned. */
    fun withDismissListener(onDismiss: MNConsumer<Intent>) = apply { this.onDismiss = onDismiss }
    //endregion

    fun go()
    {
        // A null or unknown target reaches the else branch and opens the current network as a
        // space.
        when (target)
        {
            is FeedCard -> openCard(target)
            is PostId -> fetchThen { handler -> NetworkPresenter.getPost(handler, target.id, { openCard(FeedCard(Post(it))) }, { fail(it) }) }
            is SpaceId -> fetchThen { handler -> NetworkPresenter.getSpace(handler, target.id, null, null, { openSpace(SpaceInfo(it)) }, { fail(it) }) }
            is Topic -> show(FilteredFeedFragment.create(target.space, contentType))
            is SpaceInfo -> openSpace(target)
            else -> openSpace(SpaceInfo.createFromCurrentNetwork())
        }
    }

    private fun fetchThen(fetch: (com.syrino.android.presenters.utils.SubscriptionHandler) -> Unit)
    {
        // The dark loading dialog shows only when spinner is set. Every later ending closes it
        // under the same flag.
        if (spinner) LoadingDialog.showDark()
        fetch(MBApplication.getMainActivity())
    }

    private fun openCard(card: FeedCard)
    {
        val model = PostCard.create(card)
        val index = instanceIndex
        // A link to one instance of a recurring event loads that instance first.
        if (index != null && model is EventCard)
        {
            // Cleared before the fetch, so the recursive openCard skips this branch and opens the
            // detail screen instead of loading the instance again.
            instanceIndex = null
            model.event.fetchInstance(MBApplication.getMainActivity(), index, { openCard(card) }, { fail(it) })
            return
        }
        // A lesson opens on the course's current progress when asked to refresh it.
        if (forceRefreshCourse && model.courseId > 0)
        {
            // Cleared for the same reason. The success and failure callbacks both reopen the card,
            // so a failed course fetch still shows the post.
            forceRefreshCourse = false
            CourseHelper.fetchAllCourseData(MBApplication.getMainActivity(), model.courseId,
                                            { _, _, _ -> openCard(card) }, { openCard(card) })
            return
        }
        // For example, withScrollToCommentId(42) opens the post at comment 42 and ignores
        // withStartNewComment. With the default of -1, the startNewComment flag decides.
        val fragment = if (scrollToCommentId >= 0) PostDetailFragment.create(model, scrollToCommentId)
                       else PostDetailFragment.create(model, startNewComment)
        show(fragment)
    }

    /** The screen a space lands on, in this order: about, plan, table of contents, feed. */
    private fun openSpace(space: SpaceInfo)
    {
        when
        {
            // The about branch wins for popups and for non-members of spaces that are not topics.
            // A non-member opening a topic outside a popup gets its feed. A non-member opening a
            // course lands on its about or plan screen, never on its table of contents.
            forAboutPopup || (!space.isMember && !space.isTopic) ->
            {
                // A space with a suggested plan hands off to PlanAboutLauncher, which gets this
                // controller's handlers. forceSkipPlanAboutPage keeps the plain about screen
                // instead.
                if (!forceSkipPlanAboutPage && !space.isMember && space.hasSuggestedPlan())
                {
                    // This dialog is closed before the launcher takes over; the spinner flag is
                    // passed on to the launcher.
                    if (spinner) LoadingDialog.close()
                    PlanAboutLauncher.forBundle(space.suggestedPlan.bundleId)
                        .withSpinner(spinner)
                        .withSuccessHandler(onSuccess)
                        .withErrorHandler(onError)
                        .withDismissHandler { intent -> onDismiss?.let { MNCallback.safeInvoke(it, intent) } }
                        .go()
                    return
                }
                show(if (space.isTopic) AboutTopicFragment.create(space) else AboutSpaceFragment.create(space))
            }
            space.isTopic -> show(FilteredFeedFragment.create(space, contentType))
            // The current network with no filter is already the main feed, so the back stack is
            // popped to it instead of pushing a second feed.
            space.isNetwork && space.spaceId == Community.current().id && contentType == null ->
            {
                if (spinner) LoadingDialog.close()
                FragmentNavigator.popToMainFeedFragment()
                MNCallback.safeInvoke(onSuccess)
            }
            // A course lands on its table of contents when asked to or when that is its default.
            // feedOverride beats both and opens the feed.
            space.isCourse && !feedOverride && (tableOfContentsOverride || space.isTableOfContentsDefaultLanding) ->
                show(TableOfContentsFragment.createForSpace(space)!!)
            else -> show(FilteredFeedFragment.create(space, contentType))
        }
    }

    private fun show(fragment: com.syrino.android.views.fragments.MBFragment)
    {
        if (spinner) LoadingDialog.close()
        // An about screen asked for from a popup opens inside it, so the popup stays beneath.
        if (forAboutPopup && FullScreenContainerDialog.isShowing()) FullScreenContainerDialog.showFragment(fragment)
        else FragmentNavigator.showFragment(fragment)
        // The dismiss listener is attached to the FullScreenContainerDialog instance that exists
        // after showing, if any. With no instance, it is never called.
        onDismiss?.let { listener -> FullScreenContainerDialog.getInstance()?.addOnDismissListener(listener) }
        MNCallback.safeInvoke(onSuccess)
    }

    private fun fail(error: CommandError)
    {
        if (spinner) LoadingDialog.close()
        Timber.w("Content navigation failed: %s", error.message)
        MNCallback.safeInvoke(onError, error)
    }

    /**
     * Only the ...ForAboutPopup entries and selectNetworkInfo set forAboutPopup. That flag sends
     * even spaces the user is a member of to their about screen.
     */
    companion object
    {
        @JvmStatic
        fun selectCard(card: FeedCard) = ContentController(card, false)

        @JvmStatic
        fun selectPostId(postId: Long) = ContentController(PostId(postId), false)

        @JvmStatic
        fun selectSpaceInfo(space: SpaceInfo) = ContentController(space, false)

        @JvmStatic
        fun selectSpaceId(spaceId: Long) = ContentController(SpaceId(spaceId), false)

        @JvmStatic
        fun selectTopic(topic: SpaceInfo) = ContentController(Topic(topic), false)

        @JvmStatic
        fun selectSpaceInfoForAboutPopup(space: SpaceInfo) = ContentController(space, true)

        @JvmStatic
        fun selectSpaceIdForAboutPopup(spaceId: Long) = ContentController(SpaceId(spaceId), true)

        @JvmStatic
        fun selectNetworkInfo() = ContentController(SpaceInfo.createFromCurrentNetwork(), true)
    }
}
