/*
 * Draws a paging row in a comment list. onRenderLayout indents it by model.depth. onPopulateView
 * chooses a plural template from direction and depth, fills in the count, and shows a spinner
 * while the model is busy. No taps are bound here, so any paging action is handled outside this
 * class.
 */
package com.syrino.android.views.component.content.detail.comment

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.setMargins
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.detail.comment.CommentPagerModel
import com.syrino.android.views.component.BaseComponent

/**
 * "View N earlier/more comments", indented to the thread's depth; a spinner while it loads.
 */
class CommentPagerComponent(model: CommentPagerModel) : BaseComponent<CommentPagerComponent, CommentPagerModel>(model)
{
    override fun getLayoutResource() = R.layout.component_comment_pager

    override fun onInitializeLayout(view: View) {}

    override fun onRenderLayout()
    {
        // The indent grows linearly with depth: depth 0 is flush and depth 2 is two pixel_40dp
        // steps.
        rootView.findViewById<View>(R.id.pager_textview).setMargins(left = model.depth * getDp(R.dimen.pixel_40dp))
    }

    override fun onPopulateView()
    {
        // Depth 0 pages the root comments, deeper ones a thread's replies.
        val template = if (model.direction == 0) R.plurals.view_earlier_comments_template
                       else if (model.depth == 0) R.plurals.view_more_root_comments_template else R.plurals.view_more_comments_template
        rootView.findViewById<TextView>(R.id.pager_textview).apply {
            // Direction 0 always uses the earlier-comments template, whatever the depth. count is
            // passed twice, once to choose the plural form and once as the format argument, so a
            // count of 1 gets the singular wording.
            text = resources.getQuantityString(template, model.count, model.count)
            setTextColor(model.themeContext.linkColor)
        }
        rootView.findViewById<ProgressBar>(R.id.progress_bar).visible(model.isBusy)
    }
}
