/*
 * Turns a comment model into the comment layout. onInitializeLayout gives the comment_media view
 * to the nested media component and sends each tap to a model signal. onRenderLayout sets the
 * highlight and indentation, and onPopulateView fills in the avatar, texts, media and counters.
 * The click lambdas read model only when tapped, so they follow whichever model the component
 * holds at that moment. Media content is written into the nested EmbeddedMediaComponent's model,
 * which is then marked dirty; the nested component is driven through its model, not called
 * directly.
 */
package com.syrino.android.views.component.content.detail.comment

import android.view.View
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.setMargins
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.detail.comment.CommentModel
import com.syrino.android.models.component.content.feed.EmbeddedMediaModel
import com.syrino.android.presenters.time.TimeWizard
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.content.feed.EmbeddedMediaComponent
import com.syrino.android.views.ui.AsyncCircularImageView
import com.syrino.android.views.ui.IconView

/**
 * One comment: author and time, text, attached media, cheer and reply counts, a reply button and
 * an options button. Replies are indented; the comment the screen was opened for is highlighted.
 */
class CommentComponent(model: CommentModel) : BaseComponent<CommentComponent, CommentModel>(model)
{
    /**
     * Created with an empty model. It gets its root view in onInitializeLayout and is refilled
     * from the current comment on every populate.
     */
    private val media = EmbeddedMediaComponent(EmbeddedMediaModel())

    override fun getLayoutResource() = R.layout.component_comment

    override fun onInitializeLayout(view: View)
    {
        // Hands comment_media to the nested component, so changes to media.model show in that area
        // of this layout.
        media.attachRootView(view.findViewById(R.id.comment_media))
        // The avatar and the name both raise the same attribution signal.
        view.findViewById<View>(R.id.avatar_image).setOnClickListener { model.signalAttributionClick() }
        view.findViewById<View>(R.id.name_textview).setOnClickListener { model.signalAttributionClick() }
        view.findViewById<View>(R.id.cheer_button).setOnClickListener { model.signalCheerIconClick() }
        view.findViewById<View>(R.id.reply_icon).setOnClickListener { model.signalReplyIconClick() }
        view.findViewById<View>(R.id.reply_button).setOnClickListener { model.signalReplyClick() }
        // A tap anywhere on the media area is reported through this comment's model, not through
        // the nested media component.
        view.findViewById<View>(R.id.comment_media).setOnClickListener { model.signalMediaClick() }
        view.findViewById<View>(R.id.options_button).setOnClickListener { model.signalOptionsClick() }
    }

    override fun onRenderLayout()
    {
        // Both branches set a colour, so a view that was highlighted goes back to white when the
        // model is no longer highlighted.
        rootView.setBackgroundColor(getColor(if (model.isHighlighted) R.color.comment_highlight else R.color.white))
        // Root comments (isParent) sit flush and replies are inset by one pixel_40dp step. This is
        // a single level of indent, not one per depth.
        rootView.findViewById<View>(R.id.comment_layout).setMargins(left = if (model.comment.isParent) 0 else getDp(R.dimen.pixel_40dp))
    }

    override fun onPopulateView()
    {
        val comment = model.comment
        rootView.findViewById<AsyncCircularImageView>(R.id.avatar_image).load(comment.creator.avatarUrl)
        rootView.findViewById<TextView>(R.id.name_textview).apply {
            text = comment.creator.name
            setTextColor(model.themeContext.linkColor)
        }
        rootView.findViewById<TextView>(R.id.time_textview).text = TimeWizard.formatRelative(comment.createdAt)
        rootView.findViewById<TextView>(R.id.comment_textview).text = comment.text

        val link = comment.embeddedLink
        val asset = comment.asset
        // The order picks the source: an asset wins over a link, and an empty link string counts
        // as no link. For example, a comment with both an asset and a link shows only the asset;
        // with neither, the media area is hidden.
        when
        {
            // isImage tells the media model what kind of asset it holds. Both branches request
            // size 1 and show the area.
            asset != null -> media.model.populateFromAsset(asset, asset.isImage).setSize(1).show()
            link != null && link.isNotEmpty() -> media.model.populateFromEmbeddedLink(link).setSize(1).show()
            else -> media.model.gone()
        }
        // Runs after every branch, gone() included, so the nested component also updates when
        // media is removed.
        media.model.markDirty()

        // The icon is filled when the user has cheered and outlined otherwise.
        rootView.findViewById<IconView>(R.id.cheer_button)
            .setImageResource(if (comment.hasCheered) R.drawable.cheer_fill_24 else R.drawable.cheer_24)
        rootView.findViewById<TextView>(R.id.cheer_count_textview).text = comment.cheerCount.toString()
        // Only parent comments offer the reply icon.
        rootView.findViewById<View>(R.id.reply_icon).visible(comment.isParent)
        rootView.findViewById<TextView>(R.id.reply_count_textview).apply {
            // The count appears only on a parent comment with at least one reply, for example 3
            // shows "3" and 0 is hidden. The text is still written while the view is hidden.
            visible(comment.isParent && comment.replyCount > 0)
            text = comment.replyCount.toString()
        }
    }
}
