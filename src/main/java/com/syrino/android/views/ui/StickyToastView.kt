/*
 * Builds a horizontal pill from a rounded background, a text view and a 16 dp icon, with setters
 * for the text and for the icon drawable.
 */
package com.syrino.android.views.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import com.syrino.android.R

/**
 * A pill that stays on screen (the feed's "new activity" notice): a title and a right icon.
 */
class StickyToastView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs)
{
    private val title = CustomTextView(context)
    private val icon = IconView(context)

    init
    {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(R.drawable.rounded_rectangle_4dp_fill)
        val padding = (8 * resources.displayMetrics.density).toInt()
        // Horizontal padding is twice the vertical: at density 2 that is 32 px left and right and
        // 16 px top and bottom.
        setPadding(padding * 2, padding, padding * 2, padding)
        addView(title)
        val size = (16 * resources.displayMetrics.density).toInt()
        // The icon sits one padding unit (8 dp) after the title.
        addView(icon, LayoutParams(size, size).apply { marginStart = padding })
    }

    fun setTitle(text: String)
    {
        title.text = text
    }

    fun setRightIcon(@DrawableRes res: Int) = icon.setImageResource(res)
}
