package com.syrino.android.views.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view for icons.
 */
class IconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs)
{
    /** Sizes the icon to the given dp on each side. */
    fun setIconSize(sizeDp: Int)
    {
        val px = (sizeDp * resources.displayMetrics.density).toInt()
        layoutParams = (layoutParams ?: ViewGroup.LayoutParams(px, px)).apply {
            width = px
            height = px
        }
    }
}
