/*
 * Clips the drawn image to a rounded rectangle the size of the view. setCornerRadius copies the
 * four radii as x,y pairs into the eight-value array that Path.addRoundRect takes, going clockwise
 * from the top left, and then invalidates. onDraw rebuilds the clip path from that array on every
 * draw, before the image is drawn.
 */
package com.syrino.android.views.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

/**
 * An AsyncImageView clipped to rounded corners, each with its own radius in pixels.
 */
open class AsyncRoundedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AsyncImageView(context, attrs)
{
    private val radii = FloatArray(8)
    private val clipPath = Path()

    fun setCornerRadius(topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float)
    {
        floatArrayOf(topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft)
            .copyInto(radii)
        invalidate()
    }

    override fun onDraw(canvas: Canvas)
    {
        clipPath.reset()
        clipPath.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radii, Path.Direction.CW)
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
    }
}
