/*
 * Shows either the next post's label, title and subtitle or a single message, depending on whether
 * the model has a message, with a spinner while busy. Render picks the title and message colour
 * from style, and populate switches the views.
 */
package com.syrino.android.views.component.content.detail

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.detail.PostNavigationCardModel
import com.syrino.android.views.component.BaseComponent

/**
 * "Next lesson" with its title and unlock date, or a message. Style 1 is the muted form (a
 * locked lesson or the completion message).
 */
class PostNavigationCardComponent(model: PostNavigationCardModel) : BaseComponent<PostNavigationCardComponent, PostNavigationCardModel>(model)
{
    private var style = 0

    fun setStyle(style: Int): PostNavigationCardComponent = apply { this.style = style }

    override fun getLayoutResource() = R.layout.component_post_navigation_card

    override fun onInitializeLayout(view: View) {}

    override fun onRenderLayout()
    {
        // Style 1 uses grey_5 and any other value grey_1, for both title and message.
        val color = getColor(if (style == 1) R.color.grey_5 else R.color.grey_1)
        rootView.findViewById<TextView>(R.id.title_textview).setTextColor(color)
        rootView.findViewById<TextView>(R.id.message_textview).setTextColor(color)
    }

    override fun onPopulateView()
    {
        val hasMessage = model.hasMessage()
        // The two modes never share the screen: with a message, the label, title and subtitle are
        // hidden; without one, the message is. The subtitle also needs non-blank text to show.
        rootView.findViewById<TextView>(R.id.label_textview).visible(!hasMessage)
        rootView.findViewById<TextView>(R.id.title_textview).apply {
            visible(!hasMessage)
            text = model.postTitle
        }
        rootView.findViewById<TextView>(R.id.subtitle_textview).apply {
            visible(!hasMessage && model.subtitle.isNotBlank())
            text = model.subtitle
        }
        rootView.findViewById<TextView>(R.id.message_textview).apply {
            visible(hasMessage)
            text = model.message
        }
        rootView.findViewById<ProgressBar>(R.id.progress_bar).visible(model.isBusy)
    }
}
