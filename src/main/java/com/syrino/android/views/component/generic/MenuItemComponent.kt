/*
 * Binds a MenuItemModel to a row with a left icon, indicator, title, badge and right icon. Row
 * style, left icon style, title line count and the bottom fade are component state applied at
 * render, while the model's content is written at populate. setStyle re-renders at once by
 * default; the other setters take effect at the next render.
 */
package com.syrino.android.views.component.generic

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.generic.MenuItemModel
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.BadgeView
import com.syrino.android.views.ui.CustomTextView

/**
 * Shows a MenuItemModel. Styles: 10 a row, 101 a section row (bold); 11 and 111 their completed
 * forms (faded title). Left icon styles: 1 completed (green), 2 muted, others plain.
 */
class MenuItemComponent(model: MenuItemModel) : BaseComponent<MenuItemComponent, MenuItemModel>(model)
{
    private var style = 10
    /**
     * Left icon tint choice, applied only at render.
     */
    private var leftIconStyle = 0
    private var titleMaxLines = 1
    private var hasBottomFadeOut = false

    override fun getLayoutResource(): Int = R.layout.component_menu_item

    override fun onInitializeLayout(view: View)
    {
        // Attached once; the model's listener is looked up at click time, so changing it later
        // needs no rebinding.
        view.findViewById<ImageView>(R.id.menu_item_right_icon).setOnClickListener {
            MNCallback.safeInvoke(model.rightItemClickListener, model)
        }
    }

    override fun onRenderLayout()
    {
        rootView.findViewById<CustomTextView>(R.id.menu_item_title).apply {
            // Styles of 100 and above, such as 101 and 111, are bold.
            setTypeface(null, if (style >= 100) Typeface.BOLD else Typeface.NORMAL)
            // Styles 11 and 111 fade the title to grey_5; every other style uses grey_1.
            setTextColor(getColor(if (style == 11 || style == 111) R.color.grey_5 else R.color.grey_1))
            maxLines = titleMaxLines
        }
        rootView.findViewById<ImageView>(R.id.menu_item_left_icon).setColorFilter(getColor(when (leftIconStyle)
        {
            1 -> R.color.color_12
            2 -> R.color.grey_6
            else -> R.color.grey_4
        }))
        rootView.findViewById<View>(R.id.menu_item_fade).visible(hasBottomFadeOut)
    }

    override fun onPopulateView()
    {
        rootView.findViewById<CustomTextView>(R.id.menu_item_title).text = model.title
        rootView.findViewById<ImageView>(R.id.menu_item_left_icon).apply {
            visible(model.leftIconResId != 0)
            if (model.leftIconResId != 0) setImageResource(model.leftIconResId)
        }
        rootView.findViewById<View>(R.id.menu_item_indicator).visible(model.isLeftIndicatorVisible)
        // Kept in a local so that the null check covers the setBadgeModel call.
        val badge = model.rightBadge
        rootView.findViewById<BadgeView>(R.id.menu_item_badge).apply {
            visible(badge != null)
            if (badge != null) setBadgeModel(badge)
        }
        rootView.findViewById<ImageView>(R.id.menu_item_right_icon).apply {
            visible(model.rightIconResId != 0)
            if (model.rightIconResId != 0) setImageResource(model.rightIconResId)
            // A faded right icon is drawn at 40% opacity.
            alpha = if (model.isRightIconFaded) 0.4f else 1f
        }
    }

    /** Sets the row style; with [render] the row shows it at once. */
    @JvmOverloads
    fun setStyle(style: Int, render: Boolean = true): MenuItemComponent = apply {
        this.style = style
        // With render false the style is only stored and shows at the next render.
        if (render) renderAndPopulate()
    }

    /**
     * Stored only; the tint changes at the next render.
     */
    fun setLeftIconStyle(style: Int): MenuItemComponent = apply { leftIconStyle = style }

    fun setTitleMaxLines(lines: Int): MenuItemComponent = apply { titleMaxLines = lines }

    /** A fade over the row's bottom edge, where a partial list continues. */
    fun showBottomFadeOut(show: Boolean): MenuItemComponent = apply {
        hasBottomFadeOut = show
        // Before the view exists, only the flag is kept, and onRenderLayout applies it later.
        if (hasRootView()) rootView.findViewById<View>(R.id.menu_item_fade).visible(show)
    }
}
