/*
 * Renders a header whose colours come from a numeric style instead of a theme, with an icon button
 * on the left and a text button on the right. Chainable setters store the style, corner, shadow
 * and listener fields. onRenderLayout reads the styling fields, and the private click handlers
 * read the listener fields at tap time. A left tap uses the set listener if there is one,
 * otherwise the model's default action. A right tap is ignored while the model marks the right
 * button disabled.
 */
package com.syrino.android.views.component.headers

import android.view.View
import com.syrino.android.R
import com.syrino.android.extensions.ColorPainter
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getDrawable
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.headers.FixedTitleHeaderModel
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.ui.IconView
import com.syrino.android.views.ui.IndicatorView
import com.syrino.android.views.utils.ViewHelper

/**
 * Shows a FixedTitleHeaderModel. Style 300 is the dark header; other styles are light. Corner
 * style 1 rounds the top corners.
 */
class FixedTitleHeaderComponent(model: FixedTitleHeaderModel)
    : BaseComponent<FixedTitleHeaderComponent, FixedTitleHeaderModel>(model)
{
    private var style = 0
    private var cornerStyle = 0
    /**
     * Defaults to true, so the header is elevated unless toggleShadow(false) is called before
     * render.
     */
    private var hasShadow = true
    private var leftListener: MNConsumer<FixedTitleHeaderComponent>? = null
    private var rightListener: MNConsumer<FixedTitleHeaderComponent>? = null

    override fun getLayoutResource(): Int = R.layout.component_fixed_title_header

    override fun onInitializeLayout(view: View)
    {
        detachRootViewClickListener()
        view.findViewById<IconView>(R.id.header_left_button).setOnClickListener { onLeftClick() }
        view.findViewById<CustomTextView>(R.id.header_right_button).setOnClickListener { onRightClick() }
    }

    override fun onRenderLayout()
    {
        // Example: style 300 gives a grey_1 background with white text. Style 0, or any other
        // value, gives white with grey_1 text.
        val dark = style == 300
        val background = getColor(if (dark) R.color.grey_1 else R.color.white)
        // The rounded drawable is tinted rather than replaced, so the top corners stay rounded in
        // the chosen colour.
        if (cornerStyle == 1)
        {
            rootView.background = getDrawable(R.drawable.rounded_top_rectangle_10dp_fill)
            ColorPainter.paintColor(rootView.background, background)
        }
        else rootView.setBackgroundColor(background)
        val textColor = getColor(if (dark) R.color.white else R.color.grey_1)
        rootView.findViewById<CustomTextView>(R.id.header_title).setTextColor(textColor)
        rootView.findViewById<IconView>(R.id.header_left_button).setColorFilter(textColor)
        rootView.findViewById<CustomTextView>(R.id.header_right_button).setTextColor(textColor)
        // Elevation is set on every render, in both directions, so toggleShadow takes effect at
        // the next render.
        ViewHelper.toggleElevation(hasShadow, ViewHelper.HIGH_ELEVATION, rootView)
    }

    override fun onPopulateView()
    {
        rootView.findViewById<CustomTextView>(R.id.header_title).text = model.title
        rootView.findViewById<IconView>(R.id.header_left_button).apply {
            // hasLeftButton gates both visibility and the icon, so a hidden button keeps its last
            // image.
            visible(model.hasLeftButton())
            if (model.hasLeftButton()) setImageResource(model.leftIconResId)
        }
        // The indicator needs both a visible left button and the model's flag. It never shows
        // alone.
        rootView.findViewById<IndicatorView>(R.id.header_left_indicator)
            .visible(model.hasLeftButton() && model.shouldShowLeftButtonIndicator)
        rootView.findViewById<CustomTextView>(R.id.header_right_button).apply {
            visible(model.hasRightButton())
            text = model.rightButtonText
            // A disabled button is disabled on the view and also drawn at 40% opacity.
            isEnabled = model.isRightButtonEnabled
            alpha = if (model.isRightButtonEnabled) 1f else 0.4f
        }
    }

    fun setStyle(style: Int): FixedTitleHeaderComponent = apply { this.style = style }

    fun setCornerStyle(style: Int): FixedTitleHeaderComponent = apply { cornerStyle = style }

    fun toggleShadow(show: Boolean): FixedTitleHeaderComponent = apply { hasShadow = show }

    fun setLeftButtonOnClickListener(listener: MNConsumer<FixedTitleHeaderComponent>): FixedTitleHeaderComponent =
        apply { leftListener = listener }

    fun setRightButtonOnClickListener(listener: MNConsumer<FixedTitleHeaderComponent>): FixedTitleHeaderComponent =
        apply { rightListener = listener }

    private fun onLeftClick()
    {
        val listener = leftListener
        // A set listener replaces the default action entirely. The two never both run.
        if (listener != null) listener.accept(this) else MNCallback.safeInvoke(model.defaultLeftAction)
    }

    private fun onRightClick()
    {
        // Checks the model's flag at tap time rather than the view's enabled state.
        if (model.isRightButtonEnabled) MNCallback.safeInvoke(rightListener, this)
    }
}
