package com.syrino.android.views.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import com.syrino.android.R

/**
 * An icon followed by a short text or count (a card's cheer and comment buttons, an event's date).
 */
class IconWithTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs)
{
    private val icon = IconView(context)
    private val label = CustomTextView(context)

    val text: CharSequence get() = label.text

    init
    {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val size = (16 * resources.displayMetrics.density).toInt()
        addView(icon, LayoutParams(size, size))
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = (4 * resources.displayMetrics.density).toInt()
        })
        resetTextStyle()
    }

    fun setIcon(@DrawableRes res: Int) = icon.setImageResource(res)

    fun setIconColor(@ColorInt color: Int)
    {
        icon.imageTintList = ColorStateList.valueOf(color)
    }

    fun clearIconColor()
    {
        icon.imageTintList = null
    }

    fun setOverrideTextColor(@ColorInt color: Int) = label.setTextColor(color)

    /** Icon and text in one color. */
    fun setColor(@ColorInt color: Int)
    {
        setIconColor(color)
        setOverrideTextColor(color)
    }

    fun setText(text: String)
    {
        label.text = text
    }

    fun setText(@StringRes res: Int) = label.setText(res)

    /** A count; zero shows no number. */
    fun setCount(count: Int)
    {
        label.text = if (count > 0) count.toString() else ""
    }

    fun setTextStyle(@StyleRes style: Int) = label.setTextAppearance(style)

    fun resetTextStyle() = label.setTextAppearance(R.style.TextStyle4_Grey2_Regular)
}
