/*
 * Renders a header from the model: an image with an optional play icon, an avatar, a title, a
 * context line, a badge and a right icon, coloured from the model's theme context or left white.
 * The chainable setters only store style and listener fields. onRenderLayout reads the style
 * fields, so a change to them shows at the next render pass. The click lambdas read the listener
 * fields when tapped, so a listener set after layout still applies. Layout wires the three tap
 * targets, render picks the colours and background shape, and populate fills content and
 * visibility.
 */
package com.syrino.android.views.component.headers

import android.view.View
import android.widget.ImageView
import com.syrino.android.R
import com.syrino.android.extensions.ColorPainter
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getDrawable
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.headers.DynamicTitleHeaderModel
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.AsyncCircularImageView
import com.syrino.android.views.ui.AsyncImageView
import com.syrino.android.views.ui.BadgeView
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.ui.IconView

/**
 * Shows a DynamicTitleHeaderModel. Background style 1 takes the theme's header colour, 0 is white;
 * corner style 1 rounds the top corners.
 */
class DynamicTitleHeaderComponent(model: DynamicTitleHeaderModel)
    : BaseComponent<DynamicTitleHeaderComponent, DynamicTitleHeaderModel>(model)
{
    /**
     * Only 1 is treated specially. Any other value gives square corners.
     */
    private var cornerStyle = 0
    /**
     * Only 1 selects theme colours, and only when the model has a theme context.
     */
    private var backgroundStyle = 0
    /**
     * The listeners are read at tap time rather than captured during layout.
     */
    private var imageListener: MNConsumer<DynamicTitleHeaderComponent>? = null
    private var rightListener: MNConsumer<DynamicTitleHeaderComponent>? = null

    override fun getLayoutResource(): Int = R.layout.component_dynamic_title_header

    override fun onInitializeLayout(view: View)
    {
        detachRootViewClickListener()
        // The left button always runs the model's default action. This header has no setter to
        // override it.
        view.findViewById<IconView>(R.id.header_left_button).setOnClickListener { MNCallback.safeInvoke(model.defaultLeftAction) }
        view.findViewById<IconView>(R.id.header_right_button).setOnClickListener { MNCallback.safeInvoke(rightListener, this) }
        view.findViewById<View>(R.id.header_image).setOnClickListener { MNCallback.safeInvoke(imageListener, this) }
    }

    override fun onRenderLayout()
    {
        val theme = model.themeContext
        // Example: a backgroundStyle of 1 with a null themeContext falls back to white with grey_1
        // text, the same as style 0.
        val background = if (backgroundStyle == 1 && theme != null) theme.headerColor else getColor(R.color.white)
        val textColor = if (backgroundStyle == 1 && theme != null) theme.textOnHeaderColor else getColor(R.color.grey_1)
        // The rounded drawable is tinted with the chosen colour instead of being replaced by a
        // flat colour, so the rounded top corners stay.
        if (cornerStyle == 1)
        {
            rootView.background = getDrawable(R.drawable.rounded_top_rectangle_10dp_fill)
            ColorPainter.paintColor(rootView.background, background)
        }
        else rootView.setBackgroundColor(background)
        // The title, context line and both icons share one colour so they stay readable on the
        // chosen background.
        rootView.findViewById<CustomTextView>(R.id.header_title).setTextColor(textColor)
        rootView.findViewById<CustomTextView>(R.id.header_context).setTextColor(textColor)
        rootView.findViewById<IconView>(R.id.header_left_button).setColorFilter(textColor)
        rootView.findViewById<IconView>(R.id.header_right_button).setColorFilter(textColor)
    }

    override fun onPopulateView()
    {
        rootView.findViewById<AsyncImageView>(R.id.header_image).apply {
            // Visibility depends only on whether the URL is empty. load is called in either case.
            visible(model.imageUrl.isNotEmpty())
            load(model.imageUrl)
        }
        rootView.findViewById<ImageView>(R.id.header_play_icon).visible(model.isPlayIconShown)
        rootView.findViewById<AsyncCircularImageView>(R.id.header_avatar).apply {
            visible(model.avatarUrl.isNotEmpty())
            load(model.avatarUrl)
        }
        rootView.findViewById<CustomTextView>(R.id.header_title).text = model.title
        rootView.findViewById<CustomTextView>(R.id.header_context).apply {
            text = model.context
            visible(model.context.isNotEmpty())
        }
        // Copied to a local so the null check smart-casts for setBadgeModel.
        val badge = model.badge
        rootView.findViewById<BadgeView>(R.id.header_badge).apply {
            visible(badge != null)
            if (badge != null) setBadgeModel(badge)
        }
        rootView.findViewById<IconView>(R.id.header_right_button).apply {
            // A right icon id of 0 hides the button and leaves its previous image in place.
            visible(model.rightIconResId != 0)
            if (model.rightIconResId != 0) setImageResource(model.rightIconResId)
        }
    }

    /**
     * Like each setter here, this stores the value and returns this for chaining. It has no
     * visible effect until the next render.
     */
    fun setCornerStyle(style: Int): DynamicTitleHeaderComponent = apply { cornerStyle = style }

    fun setBackgroundStyle(style: Int): DynamicTitleHeaderComponent = apply { backgroundStyle = style }

    fun setImageClickListener(listener: MNConsumer<DynamicTitleHeaderComponent>): DynamicTitleHeaderComponent =
        apply { imageListener = listener }

    fun setRightButtonOnClickListener(listener: MNConsumer<DynamicTitleHeaderComponent>): DynamicTitleHeaderComponent =
        apply { rightListener = listener }
}
