/*
 * Shows a prompt row for writing a comment or reply. Its indentation comes from model.depth at
 * render, and its avatar and prompt text from the model at populate. onInitializeLayout binds
 * nothing, so taps on the row are handled elsewhere.
 */
package com.syrino.android.views.component.content.detail.comment

import android.view.View
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.setMargins
import com.syrino.android.models.component.content.detail.comment.CommentReplyModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.AsyncCircularImageView

/**
 * The user's avatar and the "write a comment/reply" line, indented to the thread's depth.
 */
class CommentReplyComponent(model: CommentReplyModel) : BaseComponent<CommentReplyComponent, CommentReplyModel>(model)
{
    override fun getLayoutResource() = R.layout.component_comment_reply

    override fun onInitializeLayout(view: View) {}

    override fun onRenderLayout()
    {
        // Uses the same per-depth pixel_40dp step as CommentPagerComponent, so a prompt and a
        // pager at equal depth line up.
        rootView.findViewById<View>(R.id.reply_layout).setMargins(left = model.depth * getDp(R.dimen.pixel_40dp))
    }

    override fun onPopulateView()
    {
        rootView.findViewById<AsyncCircularImageView>(R.id.avatar_image).load(model.avatarUrl)
        rootView.findViewById<TextView>(R.id.reply_textview).text = model.text
    }
}
