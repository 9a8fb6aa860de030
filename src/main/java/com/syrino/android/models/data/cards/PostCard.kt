/*
 * Wraps a FeedCard as a post card model that feed views read from and act on. The companion
 * factories pick a subclass by card type, copy the cheer and comment counts, and then attach a
 * provider context; until that context is set, detail mode and restricted-space checks see the
 * EMPTY context. Most properties read through to the card, its post and tags, or to the current
 * user's cached state. The cheer, bookmark and delete actions call NetworkPresenter, update
 * User.current() and the card on success, and then invoke the caller's callback. The deprecated
 * helpers build the location and date line and the story row for the legacy populators.
 */
package com.syrino.android.models.data.cards

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.syrino.android.R
import com.syrino.android.extensions.ColorPainter
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.extensions.iff
import com.syrino.android.extensions.isEqualAny
import com.syrino.android.extensions.lightBackgroundTransparency
import com.syrino.android.extensions.setMargins
import com.syrino.android.extensions.visible
import com.syrino.android.models.constants.CardType
import com.syrino.android.models.constants.SpacePrivacy
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.FeedContext
import com.syrino.android.models.data.Post
import com.syrino.android.models.data.Tag
import com.syrino.android.models.data.User
import com.syrino.android.models.global.AppModel
import com.syrino.android.models.json.data.CheerData
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.models.json.data.ThemeData
import com.syrino.android.models.utils.MNColor
import com.syrino.android.models.utils.SharedPrefUtil
import com.syrino.android.models.utils.SiloUtil
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.Analytics
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.time.TimeKeeper
import com.syrino.android.presenters.time.TimeWizard
import com.syrino.android.presenters.utils.SubscriptionHandler
import com.syrino.android.providers.PostProviderContext
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.fragments.MBFragment
import com.syrino.android.views.overlays.tips.TipTarget
import com.syrino.android.views.overlays.tips.TipWithButton
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.ui.IconView
import org.apache.commons.lang3.ObjectUtils
import pl.bclogic.pulsator4droid.library.PulsatorLayout
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * The constructor is protected, so instances come from the companion factories, which choose the
 * subclass for the card type and copy the counts; subclasses override the open members.
 */
open class PostCard protected constructor (val card: FeedCard)
    : BaseCard()
{
//region PROPERTIES
//================================================================================
    companion object {

    //region FACTORIES
    //--------------------------------------------------------------------------------

        @JvmStatic
        fun create() : PostCard = create(FeedCard())

        /**
         * Builds the card with PostProviderContext.EMPTY, so anything that reads the feed context
         * sees whatever that empty context reports.
         */
        @JvmStatic
        fun create(card: FeedCard) : PostCard {
            return create(card, PostProviderContext.EMPTY)
        }

        /**
         * The context is set only after createForCardType has built the card and copied its
         * counts, so nothing in that step can depend on the provider.
         */
        @JvmStatic
        fun create(card: FeedCard, provider:PostProviderContext): PostCard {
            val postCard = createForCardType(card)
            postCard.context = provider
            return postCard
        }

        /**
         * A fragment that is not a PostProviderContext falls back to EMPTY through the safe cast
         * instead of throwing.
         */
        @JvmStatic
        @Deprecated("Legacy Use Only")
        fun createLegacy(card: FeedCard, provider:MBFragment): PostCard {
            val postCard = createForCardType(card)
            postCard.context = provider as? PostProviderContext ?: PostProviderContext.EMPTY
            return postCard
        }

        private fun createForCardType(card: FeedCard): PostCard {
            // Introductions and articles both map to ArticleCard. Any unlisted type falls back to a
            // plain PostCard rather than failing.
            val post: PostCard = when (card.cardType) {
                CardType.QUICK_POST -> QuickPostCard.create(card)
                CardType.INTRODUCTION, CardType.ARTICLE -> ArticleCard.create(card)
                CardType.EVENT -> EventCard.create(card)
                CardType.POLL_MULTIPLE_CHOICE -> PollMultipleChoiceCard.create(card)
                CardType.POLL_HOT_COLD -> PollHotColdCard.create(card)
                CardType.POLL_PERCENTAGE -> PollPercentageCard.create(card)
                else -> PostCard(card)
            }

            // Copies the cheer and comment counts from the post data into this card's own fields.
            // This happens once for each card built here.
            post.initializeDynamicProperties()
            return post
        }
        //--------------------------------------------------------------------------------
        //endregion

        const val LOCATION_LENGTH_LIMIT = 25
        /**
         * These constants are dimension resource ids, not pixel sizes. Every use in this class
         * converts them through getDp.
         */
        const val FIXED_CARD_HEIGHT          = R.dimen.pixel_562dp
        const val SIMPLE_MODE_MIN_HEIGHT     = R.dimen.pixel_205dp
        const val DETAIL_IMAGE_CARD_MIN_HEIGHT = R.dimen.pixel_400dp
    }

    var cheerCount: Int = 0
    var commentCount: Int = 0

    @Transient
    var context: PostProviderContext = PostProviderContext.EMPTY

    /**
     * Used only for log output; it combines the raw server type with the parsed card type.
     */
    override fun toString(): String
    {
        return "Post ID: $postId; Server Type: ${card.post.type}; Parsed Type: ${CardType.getLogString(card.cardType)}"
    }

    val postId: Long
        get() = card.postId
    val postType: String
        get() = card.post.type
    val pollType: String
        get() = card.post.pollType
    val creator: MemberData
        get() = card.postCreator
    open val tags : List<Tag>
        get() = card.post.tags
    /**
     * Takes the first tag of an ownable space type, or a fresh Tag.create() when there is none, so
     * callers never get null.
     */
    val owningSpaceTag: Tag
        get() = card.post.tags.firstOrNull { it.isOwnableSpaceType } ?: Tag.create()
    /**
     * Topic tags are matched by the exact type string "Topic". topicTag falls back to Tag.empty()
     * when no tag has that type.
     */
    val hasTopic: Boolean
        get() = card.post.tags.any { it.type == "Topic" }
    val topicTag: Tag
        get() = card.post.tags.firstOrNull { it.type == "Topic" } ?: Tag.empty()
    /**
     * Both ids come from getIdFromTagType, which returns -1 when the post has no tag of that type.
     */
    val circleId: Long
        get() = getIdFromTagType("Circle")
    val courseId: Long
        get() = getIdFromTagType("Course")
    val isCourseContent: Boolean
        get() = card.isCourseItem
    val isCourseLesson: Boolean
        get() = card.isCourseLesson
    /**
     * An article with an image, shown outside detail mode, is forced to style 1; every other case
     * uses the card's own style. setupStory maps 1 to white_alpha80, 2 to the theme's button text
     * color, and anything else to grey_5.
     */
    val actionTextAndAttributionContrastStyle: Int
        get()
        {
            return if (card.isAnyPostType("article") && card.isImageAvailable && !isDetailMode())
            {
                1
            }
            else
            {
                card.contrastStyle
            }
        }

    val contrastStyle : Int
        get() = card.contrastStyle

    val contextTheme : ThemeData
        get() = card.contextTheme

    val nonFillableItemsColor: Int
        get() = card.nonFillableItemsColor

    val shareLink : String
        get() = card.link

    //permissions
    val isCurrentUserPost: Boolean
        get() = card.isCurrentUserPost
    open val canCurrentUserEdit: Boolean
        get() = card.canCurrentUserEdit()
    val canCurrentUserDelete: Boolean
        get() = card.canCurrentUserDelete()
    val canCurrentUserShare: Boolean
        get() = card.canCurrentUserShare()

    //CheerActions
    open val cheeringEnabled: Boolean
        get() = true
    /**
     * These flags come from the User.current() cache, not from the card, so they reflect the local
     * updates that the action callbacks below make.
     */
    val hasCurrentUserCheered: Boolean
        get() = User.current().hasCheeredPost(postId)
    val hasCurrentUserCommented: Boolean
        get() = User.current().hasCommentedOnPost(postId)
    val hasCurrentUserBookmarked: Boolean
        get() = User.current().hasSavedPost(postId)
    val hasCurrentUserMuted: Boolean
        get() = User.current().hasMutedPost(postId)
    val hasCurrentUserMutedBefore: Boolean
        get() = User.current().hasMutedBefore()

    val commentsEnabled: Boolean
        get() = card.areCommentsEnabled()
    /**
     * Both conditions must hold: the card has a location, and the current community reports that
     * feature as enabled.
     */
    open val locationEnabled: Boolean
        get() = card.hasLocation() && Community.current().isFeatureEnabled(10)
    val postTypeFriendly: String
        get() = card.userFacingPostType

    //endregion

//================================================================================
//endregion

//endregion

//region Calculated Properties
//================================================================================
    val wasEditedShortlyAfterCreation: Boolean
        get() {
            // True when lastEditedAt is blank (never edited). An edit made under 300000 ms (5
            // minutes) after creation still counts as the original post, so the card shows "posted"
            // with createdAt rather than "updated".
            return card.feedData.post.lastEditedAt.isBlank()
                    || TimeKeeper.getDateDiff(card.feedData.post.createdAt,card.feedData.post.lastEditedAt,TimeUnit.MILLISECONDS) < 300000L // if the difference is greater than 5 minutes, don't count it
        }
    /**
     * If a post was created at 10:00 and edited at 10:03, the gap is under five minutes, so
     * createdAt is returned. If it was edited at 10:07, lastEditedAt is returned. If lastEditedAt
     * is blank, createdAt is returned.
     */
    val createdOrEditedAt: String
        get() = if (wasEditedShortlyAfterCreation) card.feedData.post.createdAt else card.feedData.post.lastEditedAt
    /**
     * Detail mode passes 1 to getLegacyCardHeight, which always yields WRAP_CONTENT. Any other
     * context passes 0 and depends on the post type and image.
     */
    val cardHeight: Int
        get() = getLegacyCardHeight(if (isDetailMode()) 1 else 0)
    val cardMinimumHeight: Int
        get() = SIMPLE_MODE_MIN_HEIGHT.getDp()


    /**
     * The new card goes through the same type dispatch but never receives a context, so it keeps
     * PostProviderContext.EMPTY.
     */
    fun clone(): PostCard = createForCardType(FeedCard(Post(ObjectUtils.clone(card.postData))))

    /**
     * Returns true only when the post's completion video id equals the given tracking id.
     */
    fun triggersVideoCompletion(videoTrackingId: Int): Boolean {
        return card.postData.triggerCompleteVideoId == videoTrackingId
    }

    fun refresh(handler: SubscriptionHandler,
                onSuccess: MNAction,
                onError: MNConsumer<CommandError>) {
        // Empty post data skips the network fetch, and onSuccess is invoked directly.
        if (card.postData.isNotEmpty())
            card.refetchData(handler, onSuccess, onError)
        else
            MNCallback.safeInvoke(onSuccess)
    }

    fun isDetailMode(): Boolean {
        return context.feedContext == FeedContext.DETAIL
    }

    //region ACTIONS
    //================================================================================

    //region Cheer / Comment / Save
    //--------------------------------------------------------------------------------

    fun toggleCheer(handler: SubscriptionHandler,
                    onComplete: MNAction) {
        // The branch depends on the user cache, not on card.hasCheered. Each success handler
        // updates both, so the next toggle takes the other branch.
        if (hasCurrentUserCheered) {
            Timber.d("Clearing Post Cheer [$postId]...")
            NetworkPresenter.unCheerPost(
                handler,
                postId,
                { onUnCheerSuccess(this, onComplete, it) },
                { onUnCheerFailure(onComplete, it) })
        } else {
            Timber.d("Adding Post Cheer [$postId]...")
            NetworkPresenter.cheerPost(
                handler,
                postId,
                { onCheerSuccess(this, onComplete, it) },
                { onCheerFailure(onComplete, it) })
        }
    }

    /**
     * The user cache, the card flag and the card's own cheer entry are all cleared before
     * onComplete runs, so the callback sees the un-cheered state.
     */
    private fun onUnCheerSuccess(postCard: PostCard,
                                 onComplete: MNAction,
                                 result: Any) {
        Timber.d("Un-Cheer Success")
        User.current().togglePostCheer(postCard.postId, false)
        postCard.card.hasCheered = false
        postCard.card.removeMyCheer()
        MNCallback.safeInvoke(onComplete)
    }

    /**
     * Failure leaves every piece of state unchanged but still calls onComplete with no error
     * value, the same as on success.
     */
    private fun onUnCheerFailure(onComplete: MNAction,
                                 error: CommandError) {
        Timber.w("Un-Cheer Failed: ${error.message}")
        MNCallback.safeInvoke(onComplete)
    }

    private fun onCheerSuccess(postCard: PostCard,
                               onComplete: MNAction,
                               cheerData: CheerData) {
        Timber.d("Cheer Success")
        User.current().togglePostCheer(postCard.postId, true)
        postCard.card.hasCheered = true
        postCard.card.addMyCheer(cheerData)
        MNCallback.safeInvoke(onComplete)
    }

    /**
     * As with un-cheer, the error is only logged. The caller receives the same onComplete call it
     * gets on success.
     */
    private fun onCheerFailure(onComplete: MNAction,
                               error: CommandError) {
        Timber.w("Cheer Failed: ${error.message}")
        MNCallback.safeInvoke(onComplete)
    }

    /**
     * Unlike toggleCheer, failures reach the caller through onError. On success only the user
     * cache changes; the card object is not touched.
     */
    fun toggleBookmark(handler: SubscriptionHandler,
                       onSuccess: MNAction,
                       onError: MNConsumer<CommandError>) {
        if (hasCurrentUserBookmarked) {
            Timber.d("Removing Saved Post [$postId]...")
            NetworkPresenter.removeSavedPost(
                handler,
                postId,
                { onRemoveBookmarkSuccess(onSuccess) },
                { onRemoveBookmarkFailure(onError, it) })
        } else {
            Timber.d("Saving Post [$postId]...")
            NetworkPresenter.savePost(
                handler,
                postId,
                { onSaveBookmarkSuccess(onSuccess) },
                { onSaveBookmarkFailure(onError, it) })
        }
    }

    private fun onRemoveBookmarkSuccess(onSuccess: MNAction) {
        Timber.d("Removed Saved Post")
        User.current().markPostSaved(postId, false)
        MNCallback.safeInvoke(onSuccess)
    }

    private fun onRemoveBookmarkFailure(onError: MNConsumer<CommandError>,
                                        error: CommandError) {
        Timber.e("Could not remove saved post: " + error.message)
        MNCallback.safeInvoke(onError, error)
    }

    private fun onSaveBookmarkSuccess(onSuccess: MNAction) {
        Timber.d("Saved Post")
        User.current().markPostSaved(postId, true)
        MNCallback.safeInvoke(onSuccess)
    }

    private fun onSaveBookmarkFailure(onError: MNConsumer<CommandError>,
                                      error: CommandError) {
        Timber.e("Could not save post: " + error.message)
        MNCallback.safeInvoke(onError, error)
    }

    //--------------------------------------------------------------------------------
    //endregion

    //region Delete
    //--------------------------------------------------------------------------------
    fun delete(handler: SubscriptionHandler,
               onSuccess: MNAction,
               onError: MNConsumer<CommandError>) {
        Timber.d("Deleting Post [$postId]...")
        NetworkPresenter.deletePost(
            handler,
            postId,
            { onDeleteSuccess(this, onSuccess, it) },
            { onDeleteFailure(onError, it) })
    }

    /**
     * The post is removed from the app models before onSuccess runs, so a callback that refreshes
     * a list already sees it gone.
     */
    private fun onDeleteSuccess(postCard: PostCard,
                                onSuccess: MNAction,
                                result: Any) {
        Timber.d("Post Deleted")
        Analytics.sendGAEvent("user_gesture_interaction", "button_pressed", "post_delete")

        AppModel.getInstance().removePostInModels(postCard.postId)

        MNCallback.safeInvoke(onSuccess)
    }

    private fun onDeleteFailure(onError: MNConsumer<CommandError>,
                                error: CommandError) {
        Timber.e("Failed to delete post: " + error.message)
        MNCallback.safeInvoke(onError, error)
    }

    //--------------------------------------------------------------------------------
    //endregion

    //================================================================================
    //endregion

    //region UTILS
    fun getIdFromTagType(tagType: String): Long
    {
        // Uses the first tag whose type matches exactly. -1 marks a missing tag.
        val tag = card.post.tags.firstOrNull { it.type == tagType }
        return tag?.id ?: -1L
    }

    /**
     * Builds an optional truncated location followed by " • ", then the date part chosen by mode.
     * A mode other than 0, 1 or 2 appends nothing after the location.
     */
    protected fun buildLocationAndDateText(mode: Int): String
    {
        val sb = StringBuilder()

        if (locationEnabled)
        {
            val locationText: String = StringUtil.truncateTextWithEllipsis(card.location, LOCATION_LENGTH_LIMIT)
            sb.append(locationText)
            sb.append(" • ")
        }

        when(mode)
        {
            // Simple mode: short relative time
            0 ->
            {
                // If the post was edited within five minutes of creation, the posted template
                // wraps the created time; otherwise the updated template wraps the edit time.
                val postTextRes = iff(wasEditedShortlyAfterCreation, R.string.posted_template, R.string.updated_template)
                sb.append(postTextRes.getStringTemplate(TimeWizard.formatRelative(createdOrEditedAt)))
            }
            // Detail mode: long date
            1 ->
            {
                val postTextRes = iff(wasEditedShortlyAfterCreation, R.string.posted_template, R.string.updated_template)
                sb.append(postTextRes.getStringTemplate(TimeWizard.formatSmart(createdOrEditedAt, 2)))
            }
            // Compose mode: no date
            2 ->
            {
                if (sb.isNotEmpty()) // if empty, no need to remove the • from the end
                {
                    // The separator " • " is three characters long. For example, "Central Park • "
                    // has length 15 and is cut back to "Central Park". With no location the
                    // builder is empty and there is nothing to cut.
                    sb.setLength(sb.length - 3)
                }
            }
        }

        return sb.toString()
    }
    //endregion

    //region Public Helpers
    //================================================================================
    fun hasStoryText() : Boolean {
        // Story text is shown for a restricted space in the main feed even when the action text is
        // blank, because the privacy label alone fills the row.
        return (isRestrictedSpaceContext() || card.actionText.isNotBlank())
    }

    /**
     * A tag counts only if it is visible and is neither a space placeholder nor a topic
     * placeholder.
     */
    open fun hasVisibleFeedTags(): Boolean {
        return card.post.tags.any {
            it.isVisible && !it.isSpacePlaceholder && !it.isTopicPlaceholder
        }
    }

    //endregion

    fun initializeDynamicProperties() {
        cheerCount  = card.post.postData.cheerCount
        commentCount = card.post.postData.commentCount
    }

//endregion

    //region Local Helpers
    // ========================================================================================================
    private fun isRestrictedSpaceContext(): Boolean {
        // In the main feed, a Circle or Course tag with paid, private or secret privacy is
        // restricted. The same tag shown in a detail feed, or a public Circle, is not.
        val owningSpaceTag = card.owningSpaceTag ?: Tag.create()
        return (context.feedContext == FeedContext.MAIN
                && owningSpaceTag.isAnyType("Circle", "Course") && owningSpaceTag.isAnyPrivacy("paid", "private", "secret"))
    }
    // ========================================================================================================
    //endregion

    //region Legacy Populator Declares
    // ========================================================================================================
    @Deprecated(message = "This is only to be used by legacy populators")
    fun getLegacyCardMinimumHeight(mode: Int) : Int {
        // A tip, event or article in mode 1 that has an image that is not cropped gets the minimum
        // height resource; every other case returns 0.
        return if (card.post.isAnyOfTypes("tip", "event", "article") && card.isImageAvailable && !card.hasCroppedImage() && mode == 1)
            DETAIL_IMAGE_CARD_MIN_HEIGHT.getDp()
        else
            0
    }

    @Deprecated(message = "This is only to be used by legacy populators")
    fun getLegacyCardHeight(mode: Int) : Int {
        val isTip = card.post.isType("tip")
        val isImageAvailable = card.isImageAvailable
        // WRAP_CONTENT is returned for a tip with no image or a cropped image, for any card in
        // mode 1, and for articles and events; everything else gets the fixed height resource.
        return if ((isTip && (!isImageAvailable || card.hasCroppedImage())) || mode == 1 || card.post.isAnyOfTypes("article", "event"))
            ViewGroup.LayoutParams.WRAP_CONTENT
        else
            FIXED_CARD_HEIGHT.getDp()
    }

    @Deprecated(message = "This is only to be used by legacy populators")
    fun setupLegacyLocationAndDate(textComponent: TextComponent, mode: Int)
    {
        val model = buildLocationAndDateText(mode)
        // Contrast style 2 selects text style 122, and every other contrast style selects 121.
        textComponent.setStyle(if (contrastStyle == 2) 122 else 121)
            .model.setText(model).setThemeContext(card.contextTheme).markDirty()
    }

    fun setupLocationAndDate(textComponent: TextComponent) {

        // Only modes 0 and 1 are reachable here, so the compose-mode branch of
        // buildLocationAndDateText is never used through this method.
        setupLegacyLocationAndDate(textComponent, iff(isDetailMode(), 1, 0))

        textComponent.withTopMarginRes(R.dimen.pixel_10dp).withDefaultHorizontalMargins()
    }
    // ========================================================================================================
    //endregion

    private fun onStoryClick(view: View?) {
        // Consumes the click without any action
    }

    @Deprecated(message = "This is populating the story for legacy populators, this needs to be done in a better way in the new feed refactor")
    fun setupStory(mode: Int, coachmark: PulsatorLayout, layout: LinearLayout, icon: IconView, text: CustomTextView) {
        val owningSpaceTag = card.owningSpaceTag ?: Tag.create()
        val isRestricted = isRestrictedSpaceContext()

        // The coachmark and the click listener are reset before the early return, so a hidden row
        // does not keep a pulsing coachmark or an earlier click handler.
        coachmark.visible(false)
        layout.setOnClickListener { onStoryClick(it) }

        // The story row is shown only in mode 0, and only when hasStoryText is true.
        if (mode != 0 || !hasStoryText()) {
            layout.visible(false)
            return
        }

        layout.visible()

        var textColor: Int
        val sb = StringBuilder()

        when(actionTextAndAttributionContrastStyle) {
            1 -> textColor = MNColor.white_alpha80
            2 -> textColor =  card.contextTheme.textOnButtonColor
            else -> textColor =  MNColor.grey_5
        }

        if (isRestricted) {
            // The coachmark keeps pulsing on every bind until the stored flag is set by the first
            // tap on the row.
            val showedTooltip = SharedPrefUtil.getBoolean("pref_showed_visibility_context_tooltip", false)

            if (showedTooltip) coachmark.visible(false)
            else {
                coachmark.setColor(textColor)
                coachmark.visible()
                coachmark.start()
            }

            // The tip fills its template with the space name, its user-facing privacy label and
            // the silo name, in that order. The first tap also stores the flag so the coachmark
            // stays hidden afterward.
            layout.setOnClickListener {
                val args : Array<Any?>
                = arrayOf(owningSpaceTag.name,SpacePrivacy.toUserFacingString(owningSpaceTag.privacy), SiloUtil.getSiloNameFromTag(owningSpaceTag))
                TipWithButton
                    .create(R.string.feed_card_visibility_coachmark_template.getStringTemplate(*args), TipTarget.fromView(layout))
                    .show()

                if (!showedTooltip) SharedPrefUtil.putBoolean("pref_showed_visibility_context_tooltip", true)
                coachmark.visible(false)
            }

            icon.visible()
            // The icon background gets a lighter variant of the text color, and the glyph gets the
            // text color itself.
            ColorPainter.paintColor(icon.background, textColor.lightBackgroundTransparency())
            ColorPainter.paintColor(icon, textColor)

            // Private and secret spaces show the lock icon; any other restricted privacy, which in
            // this branch means paid, shows the premium icon.
            if (owningSpaceTag.privacy.isEqualAny("private", "secret")) {
                icon.setImageResource(R.drawable.lock_fill_10)
            } else {
                icon.setImageResource(R.drawable.premium_fill_10)
            }
            sb.append(SpacePrivacy.toUserFacingString(owningSpaceTag.privacy))
        } else {
            icon.visible(false)
        }

        // The separator is added only when both the privacy label and the action text are present.
        // For example, a restricted post with blank action text shows just the label.
        if (isRestricted && card.actionText.isNotBlank()) sb.append(" ").append("•").append(" ")

        sb.append(card.actionText)

        text.text = sb.toString()
        // Event cards get a wider right margin than other post types, which use the 15dp resource.
        layout.setMargins(R.dimen.pixel_20dp.getDp(), R.dimen.pixel_15dp.getDp(), if (card.post.isType("event")) R.dimen.pixel_90dp.getDp() else R.dimen.pixel_15dp.getDp(), 0)
        text.setTextColor(textColor)

    }
    // ========================================================================================================
    //endregion
}
