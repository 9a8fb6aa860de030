package com.syrino.android.views.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * An indeterminate spinner, light (color 0) for dark backgrounds or dark (color 1) for light ones.
 */
class SpinnerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ProgressBar(context, attrs)
{
    init
    {
        isIndeterminate = true
    }

    fun setColor(color: Int)
    {
        indeterminateTintList = ColorStateList.valueOf(if (color == 0) Color.WHITE else Color.DKGRAY)
    }
}
