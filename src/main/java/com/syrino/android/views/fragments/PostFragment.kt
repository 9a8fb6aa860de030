/*
 * Edits the draft post held in AppModel and sends it. The fields are filled from the draft;
 * pressing Post copies the typed text back into the draft. onPostClicked rejects a post whose
 * title and text are both blank. If an image is pending it is uploaded first, and then send either
 * updates the post (postId above 0) or creates one. The posting flag blocks a second press from
 * the click until the success or failure callback runs. On success the draft is reset, the feeds
 * are marked dirty and the screen closes; on failure an error dialog shows and the draft keeps
 * what was typed.
 */
package com.syrino.android.views.fragments

import android.text.InputType
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.Tag
import com.syrino.android.models.global.AppModel
import com.syrino.android.models.json.data.AssetData
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.presenters.AssetHandler
import com.syrino.android.presenters.FeedStatus
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.EditComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.utils.DialogUtil

/**
 * Writes the draft post that AppModel holds (a new post or question, or an edit of a card's post)
 * and posts it to the spaces tagged on it, the current network when none is.
 */
@PopupNavigation
class PostFragment : FullComponentFragment()
{
    /**
     * The shared draft object is taken when the fragment is built. This screen writes to it only
     * when Post is pressed and resets it only after a successful send.
     */
    private val draft = AppModel.getInstance().draftPost
    private val titleModel = TitleModel.createFor(this).setColorStyle(1)
    private val titleField = EditComponent(EditModel())
    private val textField = EditComponent(EditModel())
    private val imageButton = ButtonComponent.create(R.string.add_photo, ButtonStyle.FILL_NETWORK)
    /**
     * Set when a send starts and cleared by the success or failure callback.
     */
    private var posting = false

    override fun onSetupComponents()
    {
        // A "poll" post type switches the title here, and the hint below, to the question wording.
        titleModel.setTitle((if (draft.postType == "poll") R.string.ask_question else R.string.new_post).getString()) {}
        titleModel.setPrimaryRightTextButton(R.string.post) { onPostClicked() }
        TitleComponent(titleModel).attachToFragment(this)

        // An untagged draft gets Tag.create(), so at least one space id is always sent.
        if (draft.tags.isEmpty()) draft.addTag(Tag.create())
        // Tag names are joined with the default ", ", for example "Design, News".
        addBodyComponent(TextComponent.create(draft.tags.joinToString { it.name }, 3211520).withDefaultHorizontalMargins())

        titleField.model.apply {
            setHintText(if (draft.postType == "poll") R.string.question_hint else R.string.title_hint)
            setInputText(draft.title)
        }
        textField.model.apply {
            setHintText(R.string.post_text_hint)
            setInputText(draft.text)
        }
        textField.inputStyle = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        titleField.style = EditComponent.Style.FIXED_FIELD_SMALL
        textField.style = EditComponent.Style.FIXED_FIELD_SMALL
        addBodyComponent(titleField.withDefaultHorizontalMargins())
        addBodyComponent(textField.withDefaultHorizontalMargins())

        // The dialog's callback refreshes the button label after an image is picked or removed.
        imageButton.model.setOnClickHandler { DialogUtil.showPostImageSelectDialog { updateImageButton() } }
        addBodyComponent(imageButton.withDefaultHorizontalMargins())
        updateImageButton()
    }

    private fun updateImageButton()
    {
        // The label follows draft.hasImage(), so it reads as removing the image whenever one is
        // set.
        imageButton.model.setTitle((if (draft.hasImage()) R.string.remove_image else R.string.add_photo).getString())
        imageButton.renderAndPopulate()
    }

    private fun onPostClicked()
    {
        // Presses while a send is in flight are ignored.
        if (posting) return
        draft.title = titleField.inputText
        draft.text = textField.inputText
        // Either field is enough: a blank title with text "Hi" still posts.
        if (draft.title.isBlank() && draft.text.isBlank())
        {
            titleField.model.setErrorText(R.string.error_post_empty).markDirty()
            renderAndPopulate()
            return
        }
        AppUtil.hideKeyboard()
        posting = true
        val image = draft.pendingImage
        // With no pending image, the draft's existing imageAsset (possibly null) is sent;
        // otherwise the upload's AssetData goes to send.
        if (image == null) send(draft.imageAsset)
        else AssetHandler.uploadAsset(this, image, "post", true, MNConsumer { send(it) }, MNConsumer { onPostFailed(it) })
    }

    private fun send(image: AssetData?)
    {
        // The same success callback serves both update and create.
        val onSent = MNConsumer<Any> {
            posting = false
            // postId is read before draft.reset() to choose between the updated and posted
            // messages.
            ToastUtil.showDefault(if (draft.postId > 0) R.string.post_updated else R.string.post_posted)
            draft.reset()
            // The feeds shown under this screen refresh when it closes.
            FeedStatus.getInstance().setIsFeedDirty(true)
            FragmentNavigator.handleBackPressed()
        }
        // One space id per tag, in the tags' order.
        val spaceIds = draft.tags.map { it.id }
        // image?.id is null when the post carries no image.
        if (draft.postId > 0) NetworkPresenter.updatePost(this, draft.postId, draft.title, draft.text, spaceIds, image?.id, onSent, MNConsumer { onPostFailed(it) })
        else NetworkPresenter.createPost(this, draft.postType, draft.pollType, draft.title, draft.text, spaceIds, image?.id, onSent, MNConsumer { onPostFailed(it) })
    }

    private fun onPostFailed(error: CommandError)
    {
        // Clearing the flag lets the member press Post again with the draft still as typed.
        posting = false
        DialogUtil.showError(error)
    }

    companion object
    {
        /** The post screen for the draft as it stands (filled from a card to edit it). */
        @JvmStatic
        fun create(): PostFragment = PostFragment()
    }
}
