package com.syrino.android.views.ui

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.text.Layout
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.core.widget.TextViewCompat
import com.syrino.android.R

/**
 * An icon followed by a short text or count (a card's cheer and comment buttons, an event's date).
 */
class IconWithTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs)
{
    private val icon = AsyncImageView(context)
    private val label = CustomTextView(context)
    private var textPosition = 0
    private var textIconMargin = (4 * resources.displayMetrics.density).toInt()

    val text: String get() = label.text.toString()

    init
    {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val size = (16 * resources.displayMetrics.density).toInt()
        addView(icon, LayoutParams(size, size))
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        placeText()
        resetTextStyle()
    }

    fun setIcon(@DrawableRes res: Int)
    {
        icon.load(null)
        icon.setImageResource(res)
    }

    /** An icon fetched from a URL. */
    fun setIcon(url: String) = icon.load(url)

    fun setIconSize(sizeDp: Int)
    {
        val px = (sizeDp * resources.displayMetrics.density).toInt()
        icon.layoutParams = icon.layoutParams.apply { width = px; height = px }
    }

    /** 2 puts the text below the icon; any other value beside it, after the icon. */
    fun setTextPosition(position: Int)
    {
        textPosition = position
        placeText()
    }

    /** The gap between the icon and the text, in pixels. */
    fun setTextIconMargin(px: Int)
    {
        textIconMargin = px
        placeText()
    }

    private fun placeText()
    {
        val below = textPosition == 2
        orientation = if (below) VERTICAL else HORIZONTAL
        label.gravity = if (below) Gravity.CENTER_HORIZONTAL else Gravity.START
        label.layoutParams = (label.layoutParams as LayoutParams).apply {
            marginStart = if (below) 0 else textIconMargin
            topMargin = if (below) textIconMargin else 0
        }
    }

    fun setTextMaxLines(lines: Int)
    {
        label.maxLines = lines
        label.ellipsize = TextUtils.TruncateAt.END
    }

    /** Lines of about even length, where the platform can balance them (API 23). */
    fun setBreakStrategyBalanced()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) label.breakStrategy = Layout.BREAK_STRATEGY_BALANCED
    }

    /** Shrinks the text to fit the view instead of cutting it. */
    fun enableAutosizing(enable: Boolean) = TextViewCompat.setAutoSizeTextTypeWithDefaults(label,
        if (enable) TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM else TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)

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
