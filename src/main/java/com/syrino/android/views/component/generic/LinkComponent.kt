/*
 * Binds a LinkModel to a row made of a left icon or avatar, title, subtitle, right icon and
 * spinner. Render applies the layout choices: icon tints, minimum height, title alignment,
 * subtitle placement and avatar size. Populate fills the texts, images and icon click listeners,
 * then calls onShowSpinner. onShowSpinner moves the spinner and decides which icon it replaces, so
 * it has the last word on icon visibility.
 */
package com.syrino.android.views.component.generic

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.generic.LinkModel
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.AsyncCircularImageView
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.ui.IconView
import com.syrino.android.views.ui.SpinnerView

/**
 * Shows a LinkModel; the right icon gives way to a spinner while the model is busy.
 */
class LinkComponent(model: LinkModel) : BaseComponent<LinkComponent, LinkModel>(model)
{
    /** 0 a regular row, 1 a header row: its title and subtitle centred. */
    private var style = 0
    /**
     * The layout's own minimum height, captured once at initialisation so that a model with
     * hasMinHeight gets it back after an earlier render set it to 0.
     */
    private var defaultMinHeight = 0

    override fun getLayoutResource(): Int = R.layout.component_link

    override fun onInitializeLayout(view: View)
    {
        defaultMinHeight = view.minimumHeight
    }

    override fun onRenderLayout()
    {
        val theme = themeContext
        rootView.findViewById<IconView>(R.id.link_left_icon).apply {
            // The model's colour wins over the theme's button colour; with neither colour, or with
            // paintLeftIcon off, the icon keeps its own colours.
            val color = model.leftIconColor ?: theme?.buttonColor
            if (model.paintLeftIcon && color != null) setColorFilter(color) else clearColorFilter()
        }
        rootView.findViewById<IconView>(R.id.link_right_icon).apply {
            model.rightIconColor?.let { setColorFilter(it) } ?: clearColorFilter()
        }
        rootView.minimumHeight = if (model.hasMinHeight) defaultMinHeight else 0
        val title = rootView.findViewById<CustomTextView>(R.id.link_title)
        val subtitle = rootView.findViewById<CustomTextView>(R.id.link_subtitle)
        // Only style 1 centres the title and subtitle; any other value aligns them to the start.
        val gravity = if (style == 1) Gravity.CENTER_HORIZONTAL else Gravity.START
        title.gravity = gravity
        subtitle.gravity = gravity
        title.maxLines = model.titleMaxLines
        subtitle.maxLines = model.subtitleMaxLines
        title.ellipsize = TextUtils.TruncateAt.END
        subtitle.ellipsize = TextUtils.TruncateAt.END
        // Subtitle alignment 1 puts the subtitle on the title's line, after it.
        val beside = model.subtitleAlignment == 1
        (title.parent as LinearLayout).orientation = if (beside) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        // Side by side, the title wraps its text so the subtitle follows right after it; stacked,
        // both fill the row's width.
        val width = if (beside) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
        title.layoutParams = title.layoutParams.apply { this.width = width }
        subtitle.layoutParams = (subtitle.layoutParams as ViewGroup.MarginLayoutParams).apply {
            this.width = width
            // Converts 4dp to pixels, so at density 2.0 the gap is 8px.
            marginStart = if (beside) (4 * rootView.resources.displayMetrics.density).toInt() else 0
        }
        rootView.findViewById<AsyncCircularImageView>(R.id.link_left_avatar).apply {
            // avatarSize 0 gives 24dp and any other value gives 32dp; at density 3.0 that is 72px
            // or 96px.
            val size = ((if (model.avatarSize == 0) 24 else 32) * resources.displayMetrics.density).toInt()
            layoutParams = layoutParams.apply { this.width = size; height = size }
            isCircle = !model.disableAvatarCircleTransformation
        }
    }

    override fun onPopulateView()
    {
        rootView.findViewById<CustomTextView>(R.id.link_title).text = model.title
        rootView.findViewById<CustomTextView>(R.id.link_subtitle).apply {
            visible(model.subtitle.isNotEmpty())
            text = model.subtitle
        }
        rootView.findViewById<IconView>(R.id.link_left_icon).apply {
            visible(model.leftIconResId != 0)
            // Resource id 0 means no icon, so nothing is loaded for it.
            if (model.leftIconResId != 0) setImageResource(model.leftIconResId)
            setIconClickListener(this, model.leftIconClickListener)
        }
        rootView.findViewById<AsyncCircularImageView>(R.id.link_left_avatar).apply {
            visible(model.leftAvatarUrl.isNotEmpty())
            load(model.leftAvatarUrl)
        }
        rootView.findViewById<IconView>(R.id.link_right_icon).apply {
            // Hidden while busy here, but onShowSpinner recomputes both icons afterwards, so with
            // a left-aligned spinner the right icon comes back.
            visible(model.rightIconResId != 0 && !model.isBusy)
            if (model.rightIconResId != 0) setImageResource(model.rightIconResId)
            setIconClickListener(this, model.rightIconClickListener)
        }
        onShowSpinner(model.isBusy)
    }

    fun setStyle(style: Int): LinkComponent = apply { this.style = style }

    /** An icon with a listener takes its own clicks; without one, a click on it is the row's. */
    private fun setIconClickListener(icon: View, listener: MNConsumer<LinkModel>?)
    {
        icon.setOnClickListener(listener?.let { View.OnClickListener { MNCallback.safeInvoke(listener, model) } })
        // Setting a listener makes the view clickable, but clearing it does not undo that, so
        // clickability is set explicitly for the null case.
        icon.isClickable = listener != null
    }

    override fun onShowSpinner(busy: Boolean)
    {
        val row = rootView as ViewGroup
        val spinner = rootView.findViewById<SpinnerView>(R.id.link_spinner)
        // Removing the spinner first keeps a single copy and leaves it out of childCount.
        // Alignment 0 then puts it before the left icon, and any other value puts it after the
        // last child.
        row.removeView(spinner)
        row.addView(spinner, if (model.spinnerAlignmentStyle == 0) 0 else row.childCount)
        spinner.visible(busy)
        val left = model.spinnerAlignmentStyle == 0
        // The spinner replaces the icon on its own side only: busy with alignment 0 hides the left
        // icon and leaves the right one shown if it has a resource.
        rootView.findViewById<IconView>(R.id.link_left_icon).visible(!(busy && left) && model.leftIconResId != 0)
        rootView.findViewById<IconView>(R.id.link_right_icon).visible(!(busy && !left) && model.rightIconResId != 0)
    }
}
