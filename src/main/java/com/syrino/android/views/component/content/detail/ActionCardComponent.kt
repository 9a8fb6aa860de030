/*
 * Draws an action card from its model in two passes. onRenderLayout applies the picture tint,
 * divider and background chosen by pictureStyle and style, and onPopulateView fills in the texts,
 * picture and button. Both style fields are read only at render time, so a change takes effect on
 * the next render.
 */
package com.syrino.android.views.component.content.detail

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.detail.ActionCardModel
import com.syrino.android.views.component.BaseComponent

/**
 * Title, subtitle, an optional picture and a button (text or image); a spinner replaces the
 * button while busy. Picture style 1 draws the picture in the theme's button colour.
 */
class ActionCardComponent(model: ActionCardModel) : BaseComponent<ActionCardComponent, ActionCardModel>(model)
{
    var pictureStyle = 0
    private var style = 0

    /** Style 1 is the lesson card (white, bordered); 0 the plain card. */
    fun setStyle(style: Int): ActionCardComponent = apply { this.style = style }

    override fun getLayoutResource() = R.layout.component_action_card

    override fun onInitializeLayout(view: View) {}

    override fun onRenderLayout()
    {
        rootView.findViewById<ImageView>(R.id.picture_image).apply {
            if (pictureStyle == 1) setColorFilter(model.themeContext.buttonColor) else clearColorFilter()
        }
        rootView.findViewById<View>(R.id.divider).visible(model.hasDivider())
        // Any style but 1 clears the background, since resource id 0 means no background.
        rootView.setBackgroundResource(if (style == 1) R.drawable.action_card_background else 0)
    }

    override fun onPopulateView()
    {
        rootView.findViewById<TextView>(R.id.title_textview).apply {
            visible(model.titleText.isNotBlank())
            text = model.titleText
        }
        rootView.findViewById<TextView>(R.id.subtitle_textview).apply {
            visible(model.subTitleText.isNotBlank())
            text = model.subTitleText
        }
        rootView.findViewById<ImageView>(R.id.picture_image).apply {
            // A picture id of 0 hides the picture and skips setImageResource, so any earlier image
            // stays set but unseen.
            visible(model.pictureResId != 0)
            if (model.pictureResId != 0) setImageResource(model.pictureResId)
        }

        val busy = model.isBusy
        rootView.findViewById<ProgressBar>(R.id.progress_bar).visible(busy)
        rootView.findViewById<TextView>(R.id.action_button).apply {
            // While busy only the spinner shows. Otherwise a button shows only if the model has
            // one: as text when buttonImage is 0, as an image when it is not, and never both.
            visible(!busy && model.hasButton() && model.buttonImage == 0)
            text = model.buttonText
            isEnabled = model.isEnabled
        }
        rootView.findViewById<ImageView>(R.id.action_image).apply {
            visible(!busy && model.hasButton() && model.buttonImage != 0)
            if (model.buttonImage != 0) setImageResource(model.buttonImage)
        }
    }
}
