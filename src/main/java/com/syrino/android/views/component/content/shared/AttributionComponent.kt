/*
 * Shows an avatar, a title and an optional subtitle. onRenderLayout sets the colours from the
 * model's style, and onPopulateView sets the content. The subtitle is the only tappable part: a
 * tap passes the model to the model's own optional listener.
 */
package com.syrino.android.views.component.content.shared

import android.view.View
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.shared.AttributionModel
import com.syrino.android.models.utils.MNColor
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.AsyncImageView

/**
 * Avatar, title and subtitle. Styles 11/22 are white (over an image), 12/23 take the theme's
 * on-button colour, the others are dark; 2x styles are the detail and popup forms.
 */
class AttributionComponent(model: AttributionModel) : BaseComponent<AttributionComponent, AttributionModel>(model)
{
    override fun getLayoutResource() = R.layout.component_attribution

    override fun onInitializeLayout(view: View)
    {
        view.findViewById<TextView>(R.id.subtitle_textview).setOnClickListener {
            // The listener is looked up at tap time and may be null, in which case the tap does
            // nothing.
            model.onSubtitleClickListener?.accept(model)
        }
    }

    override fun onRenderLayout()
    {
        // For example, style 22 gives a white title over a white_alpha80 subtitle, while an
        // unlisted style such as 5 gives grey_1 over grey_5.
        val titleColor = when (model.style)
        {
            11, 22 -> getColor(R.color.white)
            12, 23 -> model.themeContext.textOnButtonColor
            else -> getColor(R.color.grey_1)
        }
        val subtitleColor = when (model.style)
        {
            11, 22 -> MNColor.white_alpha80
            12, 23 -> model.themeContext.textOnButtonColor
            else -> getColor(R.color.grey_5)
        }
        rootView.findViewById<TextView>(R.id.title_textview).setTextColor(titleColor)
        rootView.findViewById<TextView>(R.id.subtitle_textview).setTextColor(subtitleColor)
    }

    override fun onPopulateView()
    {
        rootView.findViewById<AsyncImageView>(R.id.avatar_image).load(model.imageUrl)
        rootView.findViewById<TextView>(R.id.title_textview).text = model.titleText
        rootView.findViewById<TextView>(R.id.subtitle_textview).apply {
            // A blank or whitespace-only subtitle hides the view instead of leaving an empty line.
            visible(model.subtitleText.isNotBlank())
            text = model.subtitleText
        }
    }
}
