/*
 * Draws a round badge whose fill comes from the theme and whose text is the count only in the
 * count style. Every setter that changes style, count or color runs refresh, which rebuilds both
 * the text and a new oval background. setSize, by contrast, changes only the minimum dimensions
 * and text size.
 */
package com.syrino.android.views.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.syrino.android.models.json.data.ThemeData

/**
 * A new-activity marker: a plain dot (style 0) or a count (style 1), in the theme's button color.
 * Size 0 is the large marker, 1 the medium one and 2 the small dot.
 */
class IndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs)
{
    private var style = 0
    private var count = 0
    private var color = Color.RED

    init
    {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        refresh()
    }

    fun setThemeContext(theme: ThemeData?)
    {
        if (theme != null) color = theme.buttonColor
        refresh()
    }

    fun setSize(size: Int)
    {
        // Example: size 1 gives 14 dp, so at density 2 the minimum width and height are 28 px and
        // the text size is 8.4.
        val dp = when (size) { 0 -> 20; 1 -> 14; else -> 8 }
        val px = (dp * resources.displayMetrics.density).toInt()
        minWidth = px
        minHeight = px
        textSize = dp * 0.6f
    }

    fun setStyle(style: Int)
    {
        this.style = style
        refresh()
    }

    fun setCount(count: Int)
    {
        this.count = count
        refresh()
    }

    private fun refresh()
    {
        // A count of zero or less shows no text even in style 1, which leaves a plain dot.
        text = if (style == 1 && count > 0) count.toString() else ""
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
    }
}
