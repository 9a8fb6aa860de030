/*
 * Keeps the rounded parent's four corner radii at half the shorter side, re-clipping on each size
 * change and each isCircle change. A 100 by 100 view gets radius 50 and a circle; a 100 by 60 view
 * gets radius 30 and rounded ends.
 */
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
    /** False shows the image square. */
    var isCircle = true
        set(value)
        {
            field = value
            clip(width, height)
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
    {
        super.onSizeChanged(w, h, oldw, oldh)
        clip(w, h)
    }

    private fun clip(w: Int, h: Int)
    {
        val radius = if (isCircle) minOf(w, h) / 2f else 0f
        setCornerRadius(radius, radius, radius, radius)
    }
}
