package com.syrino.android.views.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.Community
import com.syrino.android.models.json.data.ThemeData
import com.syrino.android.models.view.ButtonViewModel

/**
 * A button drawn from a ButtonStyle: fill, stroke and text colors (space styles take the theme,
 * the current network's by default), with a spinner that replaces the text while busy.
 * Size 0 is the regular button, 1 the small one.
 */
class ButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs)
{
    private val label = CustomTextView(context).apply { gravity = Gravity.CENTER }
    private val spinner = SpinnerView(context).apply { visibility = GONE }
    private val density = resources.displayMetrics.density

    var text: CharSequence
        get() = label.text
        @JvmName("assignText") set(value) { label.text = value }

    init
    {
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val spinnerSize = (20 * density).toInt()
        addView(spinner, LayoutParams(spinnerSize, spinnerSize, Gravity.CENTER))
        isClickable = true
        // A layout's android:text is the button's title.
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text)).apply {
            getText(0)?.let { label.text = it }
            recycle()
        }
    }

    fun setSize(size: Int)
    {
        minimumHeight = ((if (size == 1) 32 else 44) * density).toInt()
        val padding = ((if (size == 1) 8 else 16) * density).toInt()
        setPadding(padding, 0, padding, 0)
    }

    @JvmOverloads
    fun setButtonFromStyle(style: Int, theme: ThemeData? = null)
    {
        val themeData = theme ?: Community.current().theme
        background = GradientDrawable().apply {
            cornerRadius = 4 * density
            setColor(ButtonStyle.getBgColor(style, themeData))
            setStroke(density.toInt().coerceAtLeast(1), ButtonStyle.getStrokeColor(style, themeData))
        }
        label.setTextAppearance(ButtonStyle.getTextAppearance(style))
        label.setTextColor(ButtonStyle.getTextColor(style, themeData))
        label.isAllCaps = ButtonStyle.isTextAllCaps(style)
        spinner.setColor(if (style == ButtonStyle.OUTLINE_G4) 1 else 0)
    }

    fun setText(value: CharSequence)
    {
        text = value
    }

    /** A filled or outlined button in the model's theme, at its size, with its title. */
    fun setButtonModel(model: ButtonViewModel)
    {
        setSize(model.size)
        setButtonFromStyle(if (model.isFilled) ButtonStyle.FILL_SPACE else ButtonStyle.OUTLINE_SPACE, model.theme)
        text = model.title
    }

    fun showSpinner(busy: Boolean)
    {
        spinner.visibility = if (busy) VISIBLE else GONE
        label.visibility = if (busy) INVISIBLE else VISIBLE
    }
}
