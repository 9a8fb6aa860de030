/*
 * Runs the comment composer, which writes a new comment or reply or edits an existing comment, and
 * keeps all of its state in the shared draft from DraftComment.current(). Each user edit saves the
 * text with mention anchors into that draft and then calls refreshState, which slides the post
 * button in or out and shows or hides the attachment preview. Typing an at-mention token starts a
 * member search after a 500 ms pause and shows the results in a suggestions panel. Photo and file
 * buttons ask the model for a file and then upload it, and links in the text are resolved one
 * second after the last edit. onInitializeLayout sets the lateinit mention fields and all
 * listeners, and onPopulateView then fills the view from the draft.
 */
package com.syrino.android.views.component.content.detail.comment

import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.linkedin.android.spyglass.mentions.MentionSpanConfig
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig
import com.syrino.android.R
import com.syrino.android.extensions.ColorPainter
import com.syrino.android.extensions.getDrawable
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.detail.comment.CommentEditModel
import com.syrino.android.models.component.content.feed.EmbeddedMediaModel
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.FileInfo
import com.syrino.android.models.data.content.DraftComment
import com.syrino.android.models.utils.MNColor
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.views.adapters.MentionMemberAdapter
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.content.feed.EmbeddedMediaComponent
import com.syrino.android.views.ui.CustomEditText
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.ui.CustomVerticalScrollView
import com.syrino.android.views.ui.IconView
import com.syrino.android.views.ui.MBRecyclerView
import com.syrino.android.views.ui.SpinnerView
import com.syrino.android.views.utils.AnimationHelper
import com.syrino.android.views.utils.DialogUtil

import timber.log.Timber

public class CommentEditComponent(model: CommentEditModel)
  : BaseComponent<CommentEditComponent, CommentEditModel>(model)
{
  //region Data Members
  //-----------------------------------------------------------------------------------------
  private var attachmentsOpen = false
  /**
   * Set when the post button starts sliding in and cleared only in the slide-out completion
   * callback, so later dirty refreshes do not replay the slide-in animation.
   */
  private var postButtonAnimating = false
  /**
   * Set when a refresh wants the button shown while it is already marked animating; the slide-out
   * completion callback then clears it and runs refreshState once more.
   */
  private var postButtonHidePending = false
  /**
   * Mirrors whether the mentions panel is visible, so the mention library can query it through the
   * visibility manager.
   */
  private var suggestionsDisplayed = false
  /**
   * True only while populateFromDraft writes the text itself, so the text watcher neither saves
   * that text back nor refreshes.
   */
  private var ignoreTextChanges = false
  /**
   * True while an asset upload or link resolution runs; refreshState reads it to grey out the
   * attachment buttons.
   */
  private var assetUploading = false

  /**
   * Reads mentionsQuery when it runs, not when it is posted, so it always searches the latest
   * token that was received.
   */
  private lateinit var mentionsRunner: Runnable
  private lateinit var mentionsQuery: QueryToken
  private lateinit var mentionsAdapter: MentionMemberAdapter

  /**
   * Handler() with no looper argument binds to the looper of the thread that builds this
   * component; both handlers are used to debounce work.
   */
  private val linkResolveHandler = Handler()
  private val mentionsHandler = Handler()
  /**
   * Child component that shows the attachment preview; it needs the input_media view from
   * onInitializeLayout before its model is used.
   */
  private val embeddedMedia = EmbeddedMediaComponent(EmbeddedMediaModel())
  //-----------------------------------------------------------------------------------------
  //endregion Data Members

  //region Computed Properties
  //-----------------------------------------------------------------------------------------
  private val currentDraft: DraftComment
    get() = DraftComment.current()
  //-----------------------------------------------------------------------------------------
  //endregion Computed Properties

  //region Lifecycle
  //-----------------------------------------------------------------------------------------
  override fun onInitializeLayout(view: View)
  {
    this.embeddedMedia.attachRootView(this.rootView.findViewById(R.id.input_media))
    // The preview's close button removes the attachment from the draft, saves the draft and
    // refreshes, which hides the preview again.
    this.embeddedMedia.model
      .toggleCloseButton(true)
      .setOnCloseButtonClickListener {
        Timber.d("Media Delete Clicked")
        this.currentDraft.deleteAttachment()
        this.saveDraftContent()
        this.refreshState()
      }

    this.rootView.findViewById<IconView>(R.id.context_cancel).setOnClickListener {
      Timber.d("Context Close Clicked")

      // Nothing is reset unless the model returns true; the draft is cleared first so that saving,
      // the reply labels and the refresh all see the empty draft.
      if (this.getModel().signalOnCancelClick())
      {
        DraftComment.clear()

        this.resetComposer()
        this.saveDraftContent()
        this.bindReplyContext()
        this.refreshState()
        this.clearFocus()
      }
    }

    this.rootView.findViewById<CustomTextView>(R.id.post_button).setOnClickListener {
      Timber.d("Post/Save Button Clicked")
      this.getModel().signalOnPostClick()
    }

    // Every edit made by the user saves the draft, which also reschedules link resolution, and
    // then updates the post button and attachments.
    this.rootView.findViewById<CustomEditText>(R.id.input_edit).addAfterTextChangedWatcher {
      if (!this.ignoreTextChanges) {
        this.saveDraftContent()
        this.refreshState()
      }
    }

    this.rootView.findViewById<IconView>(R.id.attachments_button).setOnClickListener {
      Timber.d("Attachments Tray Toggled")
      this.setAttachmentsOpen(!this.attachmentsOpen)
    }

    this.rootView.findViewById<IconView>(R.id.photo_button).setOnClickListener {
      Timber.d("Photo Attachment Button Clicked")
      this.attachPhoto()
    }

    this.rootView.findViewById<IconView>(R.id.file_button).setOnClickListener {
      Timber.d("File Attachment Button Clicked")
      this.attachFile()
    }

    // If the adapter predicts that the query can have no matches, no search starts and the panel
    // is left as it is; otherwise the panel opens before the results arrive.
    this.mentionsRunner = Runnable {
      val queryString = this.mentionsQuery.keywords.trim()
      val predictablyEmpty = this.mentionsAdapter.predictablyEmptyResult(queryString)

      if (!predictablyEmpty) {
        this.setSuggestionsVisible(true)
        this.mentionsAdapter.beginSearch(queryString)
      }
    }

    // The runner can only run after this assignment, because the token receiver that posts it is
    // registered later in this method.
    this.mentionsAdapter = MentionMemberAdapter(this.subscriptionContext)

    // An empty result list hides the panel, so a search that returns nothing closes it.
    this.mentionsAdapter.setOnSearchResultHandler { results ->
      this.setSuggestionsVisible(!results.isEmpty())
    }

    // The space is appended after the mention so the user keeps typing outside the mention span;
    // the panel is then closed.
    this.mentionsAdapter.setOnResultSelectedHandler { mentionable ->
      this.rootView.findViewById<CustomEditText>(R.id.input_edit).apply {
        this.insertMention(mentionable)
        this.appendSpace()
      }
      this.setSuggestionsVisible(false)
    }

    this.rootView.findViewById<MBRecyclerView>(R.id.mentions_recycler).apply {
      this.adapter = this@CommentEditComponent.mentionsAdapter
    }

    // Only contrastStyle 1 swaps in the dark shadow; any other value keeps the layout's own
    // background.
    if (this.getModel().contrastStyle == 1) {
      this.rootView.findViewById<View>(R.id.mentions_shadow)
        .setBackground(getDrawable(R.drawable.gradient_background_shadow_dark))
    }

    ColorPainter.paint(this.rootView.findViewById<CustomVerticalScrollView>(R.id.input_scroll).getBackground(), R.color.grey_2)

    this.rootView.findViewById<CustomEditText>(R.id.input_edit).apply {
      // With state saving off, the view does not restore its own text, so populateFromDraft is the
      // only source of text.
      this.setSaveEnabled(false)
      this.setShowSoftInputOnFocus(true)
      this.setTokenizer(
        WordTokenizer(
          WordTokenizerConfig.Builder()
            .setThreshold(1)
            .setMaxNumKeywords(3)
            .build()
        )
      )
      // Only a non-blank token that starts with the at-mention symbol schedules a search. Each new
      // token cancels the pending one, so typing "@an" then "@ann" within 500 ms searches only
      // "ann".
      this.setQueryTokenReceiver { queryToken ->
        if (queryToken.keywords.isNotBlank() && queryToken.tokenString.startsWith(getString(R.string.symbol_at_mention))) {
          this@CommentEditComponent.mentionsQuery = queryToken
          this@CommentEditComponent.mentionsHandler.removeCallbacksAndMessages(null)
          this@CommentEditComponent.mentionsHandler.postDelayed(this@CommentEditComponent.mentionsRunner, 500)
        }
        else {
          // A pending search for an earlier token is dropped with the panel.
          this@CommentEditComponent.mentionsHandler.removeCallbacksAndMessages(null)
          this@CommentEditComponent.setSuggestionsVisible(false)
        }
        // An empty list is returned because results come from mentionsAdapter through the runner,
        // not from the library.
        return@setQueryTokenReceiver mutableListOf()
      }
      // The library's show and hide requests go through setSuggestionsVisible, so
      // suggestionsDisplayed stays in step with the panel.
      this.setSuggestionsVisibilityManager(object : SuggestionsVisibilityManager {
        override fun displaySuggestions(display: Boolean) {
          this@CommentEditComponent.setSuggestionsVisible(display)
        }

        override fun isDisplayingSuggestions(): Boolean {
          return this@CommentEditComponent.suggestionsDisplayed
        }
      })
      // The mention color is read once from the current community theme when the layout is first
      // set up.
      this.setMentionSpanConfig(
        MentionSpanConfig.Builder()
          .setMentionTextColor(Community.current().theme.linkColor)
          .build()
      )
    }
  }

  /**
   * Edit mode sets the Editing label and the Save button, and any other draft gets the reply or
   * comment labels; the text is filled in before refreshState so the state matches the draft.
   */
  override fun onPopulateView()
  {
    if (DraftComment.current().isEditing) {
      this.bindEditContext()
    }
    else {
      this.bindReplyContext()
    }

    this.populateFromDraft()
    this.refreshState()
  }

  override fun onRenderLayout()
  {
    // No-Op
  }
  //-----------------------------------------------------------------------------------------
  //endregion Lifecycle

  //region Public Methods
  //-----------------------------------------------------------------------------------------
  @JvmOverloads
  public fun focus(showKeyboard: Boolean = true)
  {
    this.rootView.findViewById<CustomEditText>(R.id.input_edit).forceFocus(showKeyboard)
  }

  @JvmOverloads
  public fun clearFocus(hideKeyboard: Boolean = true) {
    this.rootView.findViewById<CustomEditText>(R.id.input_edit).forceClearFocus(hideKeyboard)
  }
  //-----------------------------------------------------------------------------------------
  //endregion Public Methods

  //region Private Methods
  //-----------------------------------------------------------------------------------------
  private fun resetComposer()
  {
    // Clearing the text here fires the text watcher, which saves the empty content and refreshes
    // before the tray is closed.
    this.rootView.findViewById<RelativeLayout>(R.id.context_layout).visible(false)
    this.rootView.findViewById<CustomEditText>(R.id.input_edit).text.clear()
    this.setAttachmentsOpen(false)
  }

  private fun saveDraftContent()
  {
    // The text is stored with mention anchors, not as plain text. This lets populateFromDraft
    // rebuild the mention spans through setMentionText.
    this.currentDraft.updateContent(
      this.rootView.findViewById<CustomEditText>(R.id.input_edit).textWithMentionAnchors
    )
    // Each save cancels and, if needed, restarts the link timer, so resolution waits for a
    // one-second pause in typing.
    this.scheduleLinkResolution()
  }

  private fun attachPhoto()
  {
    // The checks run in order and the first match wins: a pending operation, then a file, an
    // image, then a link. A draft that already has a file gets the file-conflict warning.
    if (this.currentDraft.isPendingOperation) {
      ToastUtil.showWarning(R.string.error_composer_image_unavailable)
      return
    }
    else if (this.currentDraft.hasAnyFile) {
      ToastUtil.showWarning(R.string.error_composer_file_conflict)
      return
    }
    else if (this.currentDraft.hasAnyImage) {
      ToastUtil.showWarning(R.string.error_composer_image_attached)
      return
    }
    else if (this.currentDraft.hasAnyLink) {
      ToastUtil.showWarning(R.string.error_composer_link_conflict)
      return
    }

    Timber.d("Signalling Image Attachment Callback...")
    this.getModel().signalOnAttachImageClick {
      // An empty FileInfo from the callback is ignored, so nothing uploads when no file was
      // picked.
      if (!it.isEmpty()) {
        this.attachAsset(it)
      }
    }
  }

  private fun attachFile()
  {
    // The same checks as attachPhoto in the same order, with warnings worded for a file; a link in
    // the draft blocks both kinds.
    if (this.currentDraft.isPendingOperation) {
      ToastUtil.showWarning(R.string.error_composer_file_unavailable)
      return
    }
    else if (this.currentDraft.hasAnyFile) {
      ToastUtil.showWarning(R.string.error_composer_file_attached)
      return
    }
    else if (this.currentDraft.hasAnyImage) {
      ToastUtil.showWarning(R.string.error_composer_image_conflict)
      return
    }
    else if (this.currentDraft.hasAnyLink) {
      ToastUtil.showWarning(R.string.error_composer_link_conflict)
      return
    }

    Timber.d("Signalling File Attachment Callback...")
    this.getModel().signalOnAttachFileClick {
      if (!it.isEmpty()) {
        this.attachAsset(it)
      }
    }
  }

  private fun attachAsset(fileInfo: FileInfo)
  {
    // The pending asset is set before the upload starts and the spinner is shown while it runs. On
    // success the tray closes; on failure an error dialog appears and the tray stays open.
    this.currentDraft.pendingAsset = fileInfo
    this.setUploading(true)
    this.currentDraft.uploadAsset(
      this.subscriptionContext,
      {
        Timber.d("Asset Uploaded!")
        this.setUploading(false)
        this.setAttachmentsOpen(false)
        this.refreshState()
      },
      {
        Timber.e("Failed to upload Asset Attachment: ${it.message}")
        DialogUtil.showError(it)
        this.setUploading(false)
      }
    )
  }

  private fun scheduleLinkResolution()
  {
    // Pending resolutions are removed on every call, even when the draft no longer has a pending
    // link, so removing a link cancels its timer.
    this.linkResolveHandler.removeCallbacksAndMessages(null)

    // Nothing is scheduled while a resolution is already running, which stops overlapping
    // requests.
    if (this.currentDraft.hasPendingLink && !this.currentDraft.isResolvingLink) {
      this.linkResolveHandler.postDelayed({
        // The spinner stays up until the draft's callback runs, and refreshState then shows the
        // resolved link preview.
        this.setUploading(true)
        this.currentDraft.resolveLink(this.subscriptionContext) {
          this.setUploading(false)
          this.refreshState()
        }
      }, 1000)
    }
  }

  private fun bindReplyContext()
  {
    // The context bar and the "replying to" text appear only for replies; cancel calls this on the
    // cleared draft to hide the bar again.
    this.rootView.findViewById<RelativeLayout>(R.id.context_layout).visible(this.currentDraft.isReply)

    if (this.currentDraft.isReply) {
      this.rootView.findViewById<CustomTextView>(R.id.context_text)
        .setText(getStringTemplate(R.string.replying_to_template, this.currentDraft.replyingToName))
    }

    this.rootView.findViewById<CustomEditText>(R.id.input_edit).apply {
      this.setHint(if (this@CommentEditComponent.currentDraft.isReply) {
        getString(R.string.reply_hint_ellipsis)
      }
      else {
        getString(R.string.comment_hint_ellipsis)
      })
      this.setCursorToEnd()
    }

    // Reply and new-comment drafts both label the button Post; only bindEditContext uses Save.
    this.rootView.findViewById<CustomTextView>(R.id.post_button)
      .setText(getString(R.string.post))
  }

  private fun bindEditContext()
  {
    // In edit mode the context bar is always shown and the hint is empty, because the field holds
    // the existing comment.
    this.rootView.findViewById<RelativeLayout>(R.id.context_layout).visible(true)

    this.rootView.findViewById<CustomTextView>(R.id.context_text)
      .setText(getString(R.string.editing_comment))

    this.rootView.findViewById<CustomEditText>(R.id.input_edit)
      .setHint("")

    this.rootView.findViewById<CustomTextView>(R.id.post_button)
      .setText(getString(R.string.save))
  }

  private fun populateFromDraft()
  {
    // setMentionText rebuilds the mention spans from the anchored content; both branches set
    // ignoreTextChanges around the write so the watcher does not save it back.
    if (this.currentDraft.hasContent()) {
      this.ignoreTextChanges = true

      this.rootView.findViewById<CustomEditText>(R.id.input_edit).apply {
        this.clear()
        this.setMentionText(this@CommentEditComponent.currentDraft.content)
        this.setCursorToEnd()
      }

      this.ignoreTextChanges = false
    }
    else {
      this.ignoreTextChanges = true
      this.rootView.findViewById<CustomEditText>(R.id.input_edit).clear()
      this.ignoreTextChanges = false
    }
  }

  private fun setAttachmentsOpen(isOpen: Boolean)
  {
    // Opening rotates the icon from 0 to 45 degrees and shows the photo and file buttons; closing
    // rotates it back and hides them.
    this.attachmentsOpen = isOpen

    if (isOpen) {
      AnimationHelper.rotateImageView(
        this.rootView.findViewById<IconView>(R.id.attachments_button),
        0.0f,
        45.0f
      )

      this.rootView.apply {
        this.findViewById<IconView>(R.id.photo_button).visible(true)
        this.findViewById<IconView>(R.id.file_button).visible(true)
      }
    }
    else {
      AnimationHelper.rotateImageView(
        this.rootView.findViewById<IconView>(R.id.attachments_button),
        45.0f,
        0.0f
      )

      this.rootView.apply {
        this.findViewById<IconView>(R.id.photo_button).visible(false)
        this.findViewById<IconView>(R.id.file_button).visible(false)
      }
    }
  }

  private fun setUploading(isUploading: Boolean)
  {
    // Each change also runs refreshState, so the attachment tint follows the spinner.
    this.assetUploading = isUploading
    this.rootView.findViewById<SpinnerView>(R.id.input_spinner).visible(isUploading)
    this.refreshState()
  }

  private fun setSuggestionsVisible(isVisible: Boolean)
  {
    this.rootView.findViewById<LinearLayout>(R.id.mentions_layout).visible(isVisible)
    this.suggestionsDisplayed = isVisible
  }

  private fun tintAttachmentButtons(isActive: Boolean)
  {
    // White marks the buttons as usable; grey_3 is used while uploading or when an attachment is
    // already present.
    val attachColor = if (isActive) { MNColor.white } else { MNColor.grey_3 }
    ColorPainter.paintColor(this.rootView.findViewById<IconView>(R.id.photo_button), attachColor)
    ColorPainter.paintColor(this.rootView.findViewById<IconView>(R.id.file_button), attachColor)
  }

  /**
   * The post button is shown only when the draft is dirty and has no pending operation; any other
   * state slides it out.
   */
  private fun refreshState()
  {
    // Post Button
    if (this.currentDraft.isDirty && !this.currentDraft.isPendingOperation) {
      // The first dirty refresh slides the button in; later dirty refreshes only set
      // postButtonHidePending until a slide-out completes.
      if (!this.postButtonAnimating) {
        this.postButtonAnimating = true
        this.rootView.findViewById<CustomTextView>(R.id.post_button).apply {
          return@apply AnimationHelper.runAnimation(
            this,
            {},
            R.anim.slide_in_right,
            200
          )
        }
      }
      else {
        this.postButtonHidePending = true
      }
    }
    else {
      this.rootView.findViewById<CustomTextView>(R.id.post_button).apply {
        return@apply AnimationHelper.runAnimation(
          this,
          {
            // The button is hidden only when the slide-out ends, and a deferred refresh then runs
            // again so it can slide back in if the draft is still dirty.
            this@CommentEditComponent.rootView.findViewById<CustomTextView>(R.id.post_button).visible(false)
            this@CommentEditComponent.postButtonAnimating = false
            if (this@CommentEditComponent.postButtonHidePending) {
              this@CommentEditComponent.postButtonHidePending = false
              this@CommentEditComponent.refreshState()
            }
          },
          R.anim.slide_out_left,
          200
        )
      }
    }

    // Attachments
    if (!this.currentDraft.hasNewAttachment && (!this.currentDraft.hasExistingAttachment || this.currentDraft.deleteExistingAttachment)) {
      // This branch means there is no attachment to show: no new one, and no existing one or an
      // existing one marked for deletion. While uploading, the buttons are greyed and the preview
      // is left as it is.
      if (this.assetUploading) {
        this.tintAttachmentButtons(false)
      }
      else {
        this.tintAttachmentButtons(true)
        this.embeddedMedia.model
          .toggleGone(true)
          .markDirty()
      }
    }
    else {
      // With an attachment present, the buttons are greyed and the preview is rebuilt from the
      // draft at size 1 and made visible.
      this.tintAttachmentButtons(false)
      this.embeddedMedia.model
        .setThemeContext(this.themeContext)
        .populateFromDraft(this.currentDraft)
        .toggleGone(false)
        .setSize(1)
        .markDirty()
    }
  }
  //-----------------------------------------------------------------------------------------
  //endregion Private Methods

  //region Layout
  //-----------------------------------------------------------------------------------------
  override fun getLayoutResource(): Int = R.layout.component_comment_edit
  //-----------------------------------------------------------------------------------------
  //endregion Layout
}
