/*
 * Shows one post and its comment thread in a single recycler list, with a comment editor pinned as
 * the footer and a title bar with a more menu. onSetupComponents reads the fragment arguments into
 * the post card, builds a PostDetail and a DetailAdapter over it, and wires the editor. It then
 * fetches comments, and onCommentsLoaded either focuses the editor or scrolls to a target comment.
 * Every comment action edits the shared DraftComment. New, edit, reply, cancel and back all go
 * through guardDraftDirty, so a dirty draft is never dropped without a dialog. commitDraft may
 * stop for an at-mention popup, and onFragmentResult resumes the commit when that popup returns
 * true.
 */
package com.syrino.android.views.fragments.content

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrino.android.R
import com.syrino.android.extensions.IntentUtil
import com.syrino.android.extensions.getInflater
import com.syrino.android.extensions.getString as getResourceString
import com.syrino.android.extensions.isEqualAny
import com.syrino.android.models.FragmentModel
import com.syrino.android.models.component.content.detail.comment.CommentEditModel
import com.syrino.android.models.component.content.detail.comment.CommentModel
import com.syrino.android.models.component.content.detail.comment.CommentPagerModel
import com.syrino.android.models.component.content.detail.comment.CommentReplyModel
import com.syrino.android.models.component.generic.RecyclerModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.data.FeedContext
import com.syrino.android.models.data.FileInfo
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.models.data.content.Comment
import com.syrino.android.models.data.content.DraftComment
import com.syrino.android.models.data.content.PostDetail
import com.syrino.android.models.data.ui.detail.CommentItem
import com.syrino.android.models.data.ui.detail.CommentPagerItem
import com.syrino.android.models.data.ui.detail.CommentReplyItem
import com.syrino.android.models.data.ui.detail.ContentItem
import com.syrino.android.models.global.AppModel
import com.syrino.android.models.utils.IdFactory
import com.syrino.android.models.utils.MNColor
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.observers.BroadcastObserver
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.presenters.utils.CourseHelper
import com.syrino.android.providers.PostProviderContext
import com.syrino.android.views.callbacks.OnFragmentBackListener
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.composite.feed.PostCardComponentResolver
import com.syrino.android.views.component.composite.feed.PostCardComposite
import com.syrino.android.views.component.content.detail.comment.CommentComponent
import com.syrino.android.views.component.content.detail.comment.CommentEditComponent
import com.syrino.android.views.component.content.detail.comment.CommentPagerComponent
import com.syrino.android.views.component.content.detail.comment.CommentReplyComponent
import com.syrino.android.views.component.generic.RecyclerComponent
import com.syrino.android.views.component.generic.UnimplementedComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.MembersNotMentionedPopup
import com.syrino.android.views.fragments.PostFragment
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.fragments.profile.ProfileFragment
import com.syrino.android.views.holders.ComponentViewHolder
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.utils.DialogUtil
import com.syrino.android.views.utils.ViewHelper

import java.io.Serializable
import java.util.LinkedHashMap
import java.util.Locale

import timber.log.Timber

/**
 * Row 0 of the list is the post card and the rows after it are comment items. As
 * PostProviderContext, the card and PostDetail calls route back here for scroll state, backgrounds
 * and result handlers. As OnFragmentBackListener, it can hold a back press while a draft is dirty.
 */
@PopupNavigation
class PostDetailFragment : FullComponentFragment(), PostProviderContext, OnFragmentBackListener {

    /**
     * These three lateinit fields are assigned only in onSetupComponents; any method that runs
     * earlier, including onFragmentResult touching editor, would throw on first access.
     */
    private lateinit var postDetail: PostDetail
    private lateinit var adapter: DetailAdapter
    private lateinit var editor: CommentEditComponent

    /**
     * Read once from the arguments and cleared after the first comment load, so a later load does
     * not refocus the editor.
     */
    private var startNewComment = false
    /**
     * Blocks a second post tap while a commit is in flight; every success, error and popup path in
     * commitDraft sets it back to false.
     */
    private var isCommitting = false

    /**
     * Built when the fragment is constructed, before any view exists; onSetupComponents adds its
     * buttons later.
     */
    private val titleModel = TitleModel.createFor(this).setCornerStyle(1).setColorStyle(1)
    /**
     * Taken from the "data_model" argument, falling back to a fresh PostCard.create() when it is
     * missing; the lazy delegate keeps this single instance for the fragment's life.
     */
    private val card: PostCard by lazy {
        getArgumentSafe("data_model", PostCard.create())
    }
    private val recyclerComponent = RecyclerComponent(RecyclerModel())
    private val layoutManager: LinearLayoutManager by lazy { LinearLayoutManager(context) }
    /**
     * Measured from the recycler's visible global rect the first time it is read, then cached and
     * never re-measured; the scroll listener divides by it and getContentContainerHeight returns
     * it.
     */
    private val containerHeight: Int by lazy {
        val rect = Rect()
        recyclerComponent.recycler.getGlobalVisibleRect(rect)
        rect.bottom - rect.top
    }

    /**
     * -1 means no target; besides driving the initial scroll, the adapter highlights the comment
     * whose id equals this value.
     */
    private var scrollToCommentId: Long = -1
    /**
     * Request id returned by the at-mention popup; onFragmentResult compares incoming ids against
     * it, and each new popup overwrites it.
     */
    private var pendingRequestId = ""
    /**
     * One-shot handlers keyed by request id: onFragmentResult calls a handler once and then
     * removes it.
     */
    private val fragmentResultHandlers: MutableMap<String, MNBiConsumer<String, Serializable>> = mutableMapOf()

    override fun onCreateFragmentModel(): FragmentModel
    {
        // Exposes the same lazily loaded card to the base fragment model under the
        // "field:post_card" key.
        return super.onCreateFragmentModel().attachField("field:post_card", card)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // Reacts only when the broadcast post id matches this card and the card's post type is
        // "event". The data is refetched, and only then is a badge shown, so the list is not
        // re-rendered under the reader.
        addBroadcastObserver(BroadcastObserver(this, "event:data:post_update"){ bundle ->
            val paramPostId = bundle.getLong("Key::post_id", -1)
            val isEvent = card.postType == "event"
            val isAppropriateEventUpdate = paramPostId == card.postId && isEvent

            if(isAppropriateEventUpdate)
            {
                card.card.refetchData(this,
                    {
                        showPostUpdatedBadge()
                    },
                    {
                    })
            }
        })

        // Registers the card for shared model updates; onDestroy undoes this after pushing the
        // card's final state.
        AppModel.getInstance().addToUpdateModelsList(card.card)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun showPostUpdatedBadge()
    {
        // The label is upper-cased with the default locale; tapping the badge rebinds row 0 with
        // the refetched card and hides the badge.
        val title = getResourceString(R.string.tap_to_update).uppercase(Locale.getDefault())
        floatingBadgeTitle = title
        floatingBadgeIcon = R.drawable.refresh_16
        floatingBadgeClickListener = View.OnClickListener {
            refreshPostItem()
            shouldShowFloatingBadge = false
        }

        shouldShowFloatingBadge = true
    }

    override fun onDestroy()
    {
        // Pushes the card back into the shared models as not deleted before unregistering, so
        // other screens see any cheer or comment changes made here.
        AppModel.getInstance().updatePostInModels(card.card, deleted = false)
        AppModel.getInstance().removeFromUpdateModelsList()
        super.onDestroy()
    }

    /**
     * There are two routes. A result for the pending mention popup that is Boolean true commits
     * again without mention validation, since the user has confirmed. Otherwise, a registered
     * handler for that id runs once. A null, false or non-Boolean result for the pending id goes
     * to the handler map, and is ignored if no handler is registered.
     */
    override fun onFragmentResult(requestId: String, result: Serializable?) {
        when {
            pendingRequestId == requestId && result as? Boolean ?: false -> {
                editor.model.markBusy()
                // The editor is marked busy here, and the action passed to commitDraft marks it
                // idle again on every outcome.
                commitDraft(false) { markEditorIdle() }
            }
            fragmentResultHandlers.containsKey(requestId) -> {
                Timber.d("Forwarding Request Result [$requestId] to Registered Handler")
                MNCallback.safeInvoke(fragmentResultHandlers[requestId], requestId, result)
                fragmentResultHandlers.remove(requestId)
            }
        }
    }

    private fun markEditorIdle() {
        editor.model.markIdle()
    }

    override fun onMainFragmentResume()
    {
        super.onMainFragmentResume()
        // Refreshes course data for the card's owning space each time the main fragment resumes.
        CourseHelper.refreshCourseAfterAppResume(this, card.owningSpaceTag)
    }

    /**
     * True if the recycler can still scroll down, or if the base fragment reports that it can.
     */
    override fun canScrollDown(): Boolean = recyclerComponent.recycler.canScrollVertically(1)
            || super.canScrollDown()

    override fun canScrollUp(): Boolean = recyclerComponent.recycler.canScrollVertically(-1)
            || super.canScrollUp()

    override fun onSetupComponents()
    {
        // Points the card's callbacks at this fragment before any component uses it.
        card.context = this

        startNewComment = getArgumentSafe("start_new_comment", false)
        scrollToCommentId = getArgumentSafe("scroll_to_comment", -1L)

        // The target comment id is passed in as well (-1 for none); the adapter reads all of its
        // rows from this PostDetail.
        postDetail = PostDetail(card, commentId = scrollToCommentId)
        adapter = DetailAdapter(this, postDetail)

        recyclerComponent.setAdapter(adapter).setLayoutManager(layoutManager)

        // The editor is hidden when the post has comments disabled. Image, file, cancel and post
        // taps are routed to the chooser, the activity-result handler, the dirty guard and
        // commitDraft.
        val editModel = CommentEditModel()
            .setThemeContext(card.contextTheme)
            .toggleGone(!postDetail.commentsEnabled)
            .setContrastStyle(card.contrastStyle)
            .setOnAttachImageClickListener { _, onResult ->
                Timber.d("Image Attachment Button Clicked...")
                // Only picks that are non-null images reach the editor; any other choice is
                // dropped silently.
                DialogUtil.showImageChooserDialog {
                    val file = it.value as FileInfo?

                    if (file != null && file.isImage) {
                        MNCallback.safeInvoke(onResult, file)
                    }
                }
            }
            .setOnAttachFileClickListener { _, onResult ->
                Timber.d("File Attachment Button Clicked...")
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }

                // Each tap gets a fresh request code, and the handler below checks it, so results
                // from other activity requests are not taken as attachments.
                val requestCode = IdFactory.generateActivityResultRequestCode()
                FullScreenContainerDialog.getInstance()
                setActivityResultHandler {req, resultCode, data ->
                    Timber.d("Got Activity Result: $req, $resultCode, ${IntentUtil.toDebugString(data)}")

                    // A file is delivered only when the code matches, the result is RESULT_OK,
                    // data is present and FileInfo.fromUri returns a file; any other result is
                    // ignored.
                    if (data != null && req != null && req == requestCode) {
                        if (resultCode != null && resultCode == Activity.RESULT_OK) {
                            val fileInfo = FileInfo.fromUri(data.data)

                            if (fileInfo != null) {
                                MNCallback.safeInvoke(onResult, fileInfo)
                            }
                        }
                    }
                }

                startActivityForResult(intent, requestCode)
            }
            .setOnCancelClickListener {
                Timber.d("Editor Cancel Button Clicked...")
                // A null action means that discarding a dirty draft just resets the editor; with a
                // clean draft, the editor is reset at once.
                guardDraftDirty(null)
            }
            .setOnPostClickListener { resetEditModel ->
                Timber.d("Editor Post Button Clicked...")
                // Taps while a commit is running are ignored; this path validates at-mentions
                // before sending.
                if(!isCommitting) {
                    resetEditModel.markBusy()
                    commitDraft(true) { resetEditModel.markIdle() }
                }
            }
        editor = CommentEditComponent(editModel)

        titleModel.setPrimaryLeftDefault(this)
        titleModel.setPrimaryRightIcon(R.drawable.more_24) {
            // The menu result is switched on its numeric action: 1 re-renders every row, 6 opens
            // PostFragment, and 7 or 8 drop the draft and navigate back.
            DialogUtil.showRootMoreMenu(card, onDismiss = { result ->
                when (result.menuAction) {
                    1 -> notifyDataSetChanged()
                    6 -> PostFragment.create().show()
                    7, 8 -> {
                        DraftComment.clear()
                        FragmentNavigator.handleBackPressed()
                    }
                }
            })
        }
        TitleComponent(titleModel).attachToFragment(this)

        addBodyComponent(recyclerComponent)
        // The scroll-driven tint applies only for contrast styles 1 and 2; style 1 is handled as
        // dark, and every other style keeps a fixed background.
        if (card.contrastStyle.isEqualAny(1, 2)) {
            val isDark = card.contrastStyle == 1

            recyclerComponent.setScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dxInt: Int, dyInt: Int) {
                    super.onScrolled(recyclerView, dxInt, dyInt)

                    // Once the list scrolls past row 0, the post header is off screen and the
                    // opacity is held at 0.7.
                    val postHeaderHidden = layoutManager.findFirstVisibleItemPosition() > 0
                    val defaultOpacity = 0.7f
                    val minContainerOpacity = if (isDark) 0.3f else 0.0f
                    val maxOpacity = defaultOpacity

                    // The opacity follows scroll offset over container height, clamped. For
                    // example, an offset of 200 on a height of 1000 gives 0.2, which becomes 0.3
                    // when dark and stays 0.2 when light. An offset of 900 gives 0.9, which is
                    // capped at 0.7.
                    val targetOpacity = (recyclerView.computeVerticalScrollOffset() / containerHeight.toFloat())
                        .coerceIn(minimumValue = minContainerOpacity, maximumValue = maxOpacity)

                    if(isDark)
                    {
                        val opacity = if(postHeaderHidden) defaultOpacity else targetOpacity
                        // In dark style, the background is black with the computed alpha.
                        withContainerBackgroundTint(ViewHelper.adjustColorAlpha(MNColor.black, opacity))
                    }
                    else
                    {
                        val opacity = if(postHeaderHidden) defaultOpacity else targetOpacity
                        // In light style, the theme button color is blended toward white when the
                        // button color is light and toward black otherwise, by the computed
                        // fraction.
                        val blendColor = if(card.contextTheme.isButtonColorLight) MNColor.white else MNColor.black
                        val buttonColor = card.contextTheme.buttonColor
                        withContainerBackgroundColor(ViewHelper.blendColors(buttonColor, blendColor, opacity))
                    }
                }
            })
        }

        addFooterComponent(editor)

        // With comments disabled, nothing is fetched, the editor stays hidden and the list holds
        // only the post row.
        if (postDetail.commentsEnabled) {
            postDetail.fetchComments(this,
                onSuccess = { onCommentsLoaded() },
                onError = { ToastUtil.showError(it) }
            )
        }
    }

    private fun onCommentsLoaded()
    {
        // Refreshes every row after the post card. For example, an itemCount of 1 gives a range of
        // zero rows, so only the card remains untouched.
        adapter.notifyItemRangeChanged(1, (adapter.itemCount - 1))

        // A new-comment request takes precedence over a scroll target. The scroll is delayed 300
        // ms so it runs after the editor has taken focus.
        if (startNewComment) {
            startNewComment = false
            post {
                editor.focus(true)
                runWithDelay({ scrollToBottom() }, 300)
            }
        } else if (scrollToCommentId > -1) {
            // The target is reset after the scroll is queued, so later binds no longer highlight
            // that comment.
            post {
                scrollToComment(scrollToCommentId)
                scrollToCommentId = -1
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only dark style draws the top bar over the container; onPause always turns it off,
        // whatever the style.
        if (card.contrastStyle == 1) {
            FullScreenContainerDialog.getInstance()?.setTopBarOverContainer(true)
        }
    }

    override fun onPause() {
        FullScreenContainerDialog.getInstance()?.setTopBarOverContainer(false)
        super.onPause()
    }

    override fun onBack(onContinueBack: MNAction)
    {
        // Back continues at once only when the draft is clean. A dirty draft shows the dialog,
        // whose discard path resets the editor and then runs onContinueBack.
        if (guardDraftDirty(onContinueBack)) {
            MNCallback.safeInvoke(onContinueBack)
        }
    }

    override fun getContainerTitleModel(): TitleModel = titleModel

    override fun enableScrollParentInterceptTouchEvent(enable: Boolean)
    {
        // Passes the parent's request through so the recycler stops or resumes intercepting
        // touches.
        recyclerComponent.enableInterceptTouchEvent(enable)
    }

    override fun getContentContainerHeight(): Int
    {
        return containerHeight
    }

    /**
     * Any card change rebinds only row 0; the passed card is not used because the fragment holds
     * its own.
     */
    override fun notifyItemChanged(item: PostCard) {
        refreshPostItem()
    }

    override fun notifyDataSetChanged() {
        adapter.notifyDataSetChanged()
    }

    override fun registerFragmentResultHandler(
        requestId: String,
        callback: MNBiConsumer<String, Serializable>
    ) {
        Timber.d("Registering Fragment Result Handler: $requestId")
        // Registering the same id again replaces the earlier handler.
        fragmentResultHandlers[requestId] = callback
    }

    override fun setDetailBackgroundImage(url: String) {
        withContainerBackgroundImage(url)
        recyclerComponent.recycler.onScrolled(0, 0)
    }

    override fun setDetailBackgroundColor(color: Int) {
        withContainerBackgroundColor(color)
        recyclerComponent.recycler.onScrolled(0, 0)
    }

    override fun canBodyScroll(): Boolean = false

    override fun getFeedContext(): Int = FeedContext.DETAIL

    override fun onCommentButtonClicked(cardModel: PostCard) {
    }

    override fun onMoreButtonClicked(cardModel: PostCard) {
    }

    private fun startNewCommentDraft() {
        // When the draft is dirty, choosing discard calls this method again, and the clean-draft
        // check then passes. With a clean draft, the guard has already reset the editor, so the
        // new draft starts empty.
        if (!guardDraftDirty(MNAction { startNewCommentDraft() })) return
        DraftComment.create(postDetail.postId)

        editor.model.markDirty()
        editor.focus()
        runWithDelay({ scrollToBottom() }, 300)
    }

    private fun editComment(comment: Comment) {
        if (!guardDraftDirty(MNAction { editComment(comment) })) return
        // Focus is applied after 500 ms and the scroll after another 500 ms, so the edited comment
        // is brought into view about 1 s after the tap.
        DraftComment.edit(postDetail.postId, comment)

        editor.model.markDirty()
        runWithDelay({
            editor.focus()
            runWithDelay({ scrollToComment(comment.id) }, 500)
        }, 500)
    }

    private fun replyToComment(comment: Comment) {
        if (!guardDraftDirty(MNAction { replyToComment(comment) })) return
        // The editor is focused at once and again after 500 ms, and the scroll to the parent
        // comment follows 500 ms after the second focus.
        DraftComment.createReply(postDetail.postId, comment)

        editor.model.markDirty()
        editor.focus()
        runWithDelay({
            editor.focus()
            runWithDelay({ scrollToComment(comment.id) }, 500)
        }, 500)
    }

    /**
     * @return true if draft is not dirty, false if dirty (will show dialog warning)
     */
    private fun guardDraftDirty(action: MNAction?): Boolean {
        // The clean branch also resets the editor, so every caller that gets true starts from an
        // empty editor. Keep only refocuses the editor and never runs the action.
        return if (DraftComment.current().isDirty) {
            DialogUtil.showCommentDraftDirtyDialog(
                onKeep = {
                    editor.focus()
                },
                onDiscard = {
                    resetEditor()
                    MNCallback.safeInvoke(action)
                })
            false
        } else {
            resetEditor()
            true
        }
    }

    private fun resetEditor() {
        // The shared draft is cleared first, so that re-rendering the editor afterwards shows the
        // empty draft.
        DraftComment.clear()
        editor.clearFocus()
        editor.renderAndPopulate()
    }

    private fun refreshPostItem() {
        // Row 0 is always the post card.
        adapter.notifyItemChanged(0)
    }

    private fun smoothScrollToPosition(position: Int) {
        // Every scroll is posted with a 100 ms delay on top of any caller delay.
        runWithDelay({ recyclerComponent.recycler.smoothScrollToPosition(position) }, 100)
    }

    private fun scrollToComment(commentId: Long) =
        smoothScrollToPosition(postDetail.findCommentIndex(commentId))

    private fun scrollToBottom() =
        smoothScrollToPosition(adapter.itemCount - 1)

    /**
     * The commit is sent either directly or after an at-mention check. The action is run exactly
     * once on every outcome, so the caller can clear its busy state.
     */
    private fun commitDraft(validateMentions: Boolean, action: MNAction)
    {
        Timber.d("Committing Draft Comment...")
        isCommitting = true
        val comment = DraftComment.current()
        // Computed before the commit. A value above -1 means an existing comment was edited and is
        // in the list; otherwise, this is treated as a new post.
        val scrollToCommentIndex = postDetail.findCommentIndex(comment.originalId)
        val onCommit = MNAction {
            // On success, the editor is reset and a toast chosen by that index is shown. The rows
            // are refreshed, the commit flag is cleared, and the list scrolls to the returned
            // comment id.
            postDetail.commitDraft(
                this,
                comment,
                onSuccess = { commentId ->
                    resetEditor()

                    if (scrollToCommentIndex > -1) {
                        ToastUtil.showDefault(R.string.comment_updated)
                        adapter.notifyItemChanged(scrollToCommentIndex)
                    } else {
                        ToastUtil.showDefault(R.string.comment_posted)
                        adapter.notifyDataSetChanged()
                    }

                    adapter.notifyDataSetChanged()
                    isCommitting = false
                    scrollToComment(commentId)
                    MNCallback.safeInvoke(action)
                },
                onError = {
                    isCommitting = false
                    MNCallback.safeInvoke(action)
                    DialogUtil.showError(it)
                }
            )
        }

        // True only for the editor's post button; the confirmed retry from onFragmentResult passes
        // false.
        if (validateMentions) {
            Timber.d("Validating At-Mentions...")
            postDetail.validateDraftMentions(
                this,
                comment,
                onCommit,
                onInvalidAtMentions = { membersWithoutAccess ->
                    Timber.d("Launching Members Not Mentioned Popup...")
                    // The commit waits on the popup: a yes commits again through onFragmentResult.
                    isCommitting = false
                    MNCallback.safeInvoke(action)
                    val result = MembersNotMentionedPopup.showAppropriateDialog(membersWithoutAccess)
                    pendingRequestId = result
                },
                onError = {
                    isCommitting = false
                    MNCallback.safeInvoke(action)
                    DialogUtil.showError(it)
                })
        } else {
            Timber.d("Skipping At-Mention Validation...")
            // Without validation, the commit action runs straight away.
            MNCallback.safeInvoke(onCommit)
        }
    }

    /**
     * Inner Classes **********************************************************************************
     */
    private class DetailAdapter(
        private val fragment: PostDetailFragment,
        private val detail: PostDetail
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
        {
            // The cast holds because every holder comes from createComponentViewHolder.
            bindComponent(holder as ComponentViewHolder<BaseComponent<*, *>>, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
        {
            return createComponentViewHolder(parent, viewType)
        }

        fun createComponentViewHolder(
            parent: ViewGroup,
            i: Int
        ): ComponentViewHolder<BaseComponent<*, *>> {
            // View type 0 builds the post card component from the card and runs its setup once.
            // Types 1 to 3 create comment components with empty models that bindComponent fills.
            // Any other type gets a placeholder component.
            val inflater = parent.getInflater()

            return if (i == 0) {
                val resolver = PostCardComponentResolver
                val component = resolver.createFromCardModel(detail.card)

                component.createView(inflater, parent)
                component.onSetupComponents()
                component.wrapInVH()
            } else if (i == 1) {
                val component = CommentComponent(CommentModel())
                component.createView(inflater, parent)
                component.wrapInVH()
            } else if (i == 2) {
                val component = CommentPagerComponent(CommentPagerModel())
                component.createView(inflater, parent)
                component.wrapInVH()
            } else if (i == 3) {
                val component = CommentReplyComponent(CommentReplyModel())
                component.createView(inflater, parent)
                component.wrapInVH()
            } else {
                val component = UnimplementedComponent.create()
                component.createView(inflater, parent)
                component.wrapInVH()
            }
        }

        fun bindComponent(
            holder: ComponentViewHolder<BaseComponent<*, *>>,
            i: Int
        ) {
            // Holders are recycled, so every bind reassigns the model data and all click listeners
            // for the item at this position.
            val item = detail.get(i)

            when (item) {
                is ContentItem -> {
                    val component = holder.component as PostCardComposite<*, *>
                    // The current card is attached on each bind, so that notifyItemChanged(0)
                    // shows a refetched card.
                    PostCardComponentResolver.attachCardModel(component, detail.card)
                    holder.component.renderAndPopulate()
                }
                is CommentItem -> {
                    val component = holder.component as CommentComponent
                    val model = component.model
                    model.comment = item.comment
                    model.setThemeContext(detail.card.contextTheme)
                    // The comment is highlighted only while its id equals the fragment's scroll
                    // target.
                    model.toggleHighlight(model.comment.id == fragment.scrollToCommentId)
                    model.setOnAttributionClickListener {
                        Timber.d("Comment [${model.comment.id}] Attribution Clicked")
                        AppUtil.hideKeyboard()
                        ProfileFragment.createForUser(model.comment.creatorId).show()
                    }
                    model.setOnCheerIconClickListener {
                        Timber.d("Comment [${model.comment.id}] Cheer Icon Clicked")
                        model.comment.toggleCheer(fragment, onSuccess = { component.renderAndPopulate() })
                    }
                    model.setOnReplyIconClickListener {
                        Timber.d("Comment [${model.comment.id}] Reply Icon Clicked")

                        // On a parent comment with replies, the reply icon toggles the thread.
                        // Visible thread rows collapse it; otherwise, the first page of children
                        // is fetched unless a fetch is already running. Any other comment starts a
                        // reply.
                        if (model.comment.isParent && model.comment.replyCount > 0) {
                            if (detail.getVisibleThreadItems(model.comment.id) > 0) {
                                detail.collapseThread(model.comment.id)
                                notifyDataSetChanged()
                            } else if (!component.model.isBusy) {
                                component.model.markBusy()
                                detail.fetchChildComments(fragment, model.comment.id,
                                    onFirstPageResult = {
                                        component.model.markIdle()
                                        notifyDataSetChanged()
                                        fragment.smoothScrollToPosition(detail.findLastCommentIndex(model.comment.id))
                                    },
                                    onError = {
                                        component.model.markIdle()
                                        DialogUtil.showError(it)
                                    }
                                )
                            } else {
                                // ongoing fetch: ignore input
                            }
                        } else {
                            fragment.replyToComment(model.comment)
                        }
                    }
                    model.setOnReplyClickListener {
                        Timber.d("Comment [${model.comment.id}] Reply Button Clicked")
                        fragment.replyToComment(model.comment)
                    }
                    model.setOnMediaClickListener {
                        Timber.d("Comment [${model.comment.id}] Media Clicked")
                        model.comment.openAttachedMedia()

                    }
                    model.setOnOptionsClickListener {
                        Timber.d("Comment [${model.comment.id}] Options Menu Clicked")
                        // Edit and reply go through the fragment's dirty-draft guard. Delete
                        // refreshes every row on success and shows an error dialog on failure.
                        DialogUtil.showCommentMoreDialog(detail.card,
                            model.comment,
                            onEdit = {
                                fragment.editComment(model.comment)
                            },
                            onReply = {
                                fragment.replyToComment(model.comment)
                            },
                            onDelete = {
                                detail.deleteComment(
                                    fragment,
                                    model.comment,
                                    onSuccess = {
                                        Timber.d("Comment Deleted")
                                        notifyDataSetChanged()
                                    },
                                    onError = {
                                        Timber.e("Failed to delete comment: ${it.message}")
                                        DialogUtil.showError(it)
                                    })
                            }
                        )
                    }
                    component.renderAndPopulate()
                }
                is CommentPagerItem -> {
                    val component = holder.component as CommentPagerComponent
                    val model = component.model
                    model.setStyle(detail.card.contrastStyle)
                    model.setThemeContext(detail.card.contextTheme)
                    model.setCount(item.count)
                    model.setDepth(item.depth)
                    model.setDirection(item.direction)
                    // Each tap marks the pager busy and then pages in item.direction, through the
                    // parent's replies when the item has a parent or through root comments
                    // otherwise. Both outcomes mark it idle again, but only success refreshes
                    // every row.
                    model.setOnClickHandler {
                        Timber.d("Comment Pager for Thread ${item.parentId} Clicked")

                        val onSuccess = MNAction {
                            component.model.markIdle()
                            notifyDataSetChanged()
                        }

                        val onError = MNConsumer<CommandError> {
                            component.model.markIdle()
                            DialogUtil.showError(it)
                        }

                        component.model.markBusy()

                        if (item.hasParent) {
                            detail.paginateChildComments(fragment,
                                item.direction,
                                item.parentId,
                                onSuccess,
                                onError)
                        } else {
                            detail.paginateRootComments(fragment,
                                item.direction,
                                onSuccess,
                                onError)
                        }
                    }
                    component.renderAndPopulate()
                }
                is CommentReplyItem -> {
                    val component = holder.component as CommentReplyComponent
                    val model = component.model

                    model.setThemeContext(detail.card.contextTheme)
                    model.setStyle(detail.card.contrastStyle)
                    model.setCurrentUserAvatar()
                    model.setDepth(item.depth)
                    model.text = item.buildText()
                    model.setOnClickHandler {
                        // A reply row aimed at a comment opens a reply to it; without a target, it
                        // starts a root comment.
                        if (item.hasTargetComment) {
                            Timber.d("Comment Reply for Thread ${item.targetCommentId} Clicked")
                            fragment.replyToComment(item.targetComment)
                        } else {
                            Timber.d("Comment Reply for Root Thread Clicked")
                            fragment.startNewCommentDraft()
                        }
                    }
                    component.renderAndPopulate()
                }
                else -> {
                    // Unknown item types are logged and rendered through whatever component the
                    // holder has.
                    Timber.w("Unknown Item Type: ${detail.get(i)::class.java.canonicalName}")
                    holder.component.renderAndPopulate()
                }
            }
        }

        override fun getItemCount(): Int {
            // The row count comes from PostDetail, including the post row and every comment, pager
            // and reply item.
            return detail.getDetailItemsCount()
        }

        override fun getItemViewType(position: Int): Int {
            val item = detail.get(position)

            // These numbers must match the branches in createComponentViewHolder; -1 falls to the
            // placeholder branch there.
            return when {
                item is ContentItem -> 0
                item is CommentItem -> 1
                item is CommentPagerItem -> 2
                item is CommentReplyItem -> 3
                else -> -1
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(model: PostCard, startNewComment: Boolean): PostDetailFragment {
            val fragment = PostDetailFragment()
            // Arguments are stored with putSerializable, so the card must be Serializable and the
            // Boolean is boxed.
            val arguments = fragment.arguments ?: Bundle()
            val args = LinkedHashMap<String, Serializable>()
            args["data_model"] = model
            args["start_new_comment"] = startNewComment
            for ((key, value) in args) {
                arguments.putSerializable(key, value)
            }
            fragment.arguments = arguments
            return fragment
        }

        @JvmStatic
        fun create(model: PostCard, scrollToCommentId: Long): PostDetailFragment {
            val fragment = PostDetailFragment()
            val arguments = fragment.arguments ?: Bundle()
            val args = LinkedHashMap<String, Serializable>()
            args["data_model"] = model
            args["scroll_to_comment"] = scrollToCommentId
            for ((key, value) in args) {
                arguments.putSerializable(key, value)
            }
            fragment.arguments = arguments
            return fragment
        }
    }
}
