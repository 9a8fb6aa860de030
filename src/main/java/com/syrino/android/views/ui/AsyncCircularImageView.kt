package com.syrino.android.views.ui

import android.content.Context
import android.util.AttributeSet

/**
 * An AsyncImageView clipped to a circle.
 */
class AsyncCircularImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AsyncRoundedImageView(context, attrs)
{
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
    {
        super.onSizeChanged(w, h, oldw, oldh)
        val radius = minOf(w, h) / 2f
        setCornerRadius(radius, radius, radius, radius)
    }
}
