package com.syrino.android.views.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import com.syrino.android.presenters.callbacks.MNBiConsumer

/**
 * A bar chart of tallies (y) over values (x) from 0 to a maximum, with the user's value marked.
 * The marker listener gets the marker's color and the x position (in pixels) it was drawn at.
 */
class ChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs)
{
    private var points: List<Point> = emptyList()
    private var markerValue = 0
    private var maxValue = 1
    private var markerListener: MNBiConsumer<Int, Int>? = null
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val markerColor = Color.rgb(0xE5, 0x39, 0x35)

    fun initialize(data: List<Point>, userValue: Int, maxValue: Int)
    {
        points = data
        markerValue = userValue
        this.maxValue = maxValue.coerceAtLeast(1)
        invalidate()
    }

    fun setMarkerRenderEventListener(listener: MNBiConsumer<Int, Int>?)
    {
        markerListener = listener
    }

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)
        val maxTally = points.maxOfOrNull { it.y }?.coerceAtLeast(1) ?: return
        val barWidth = width.toFloat() / (maxValue + 1)
        for (point in points)
        {
            val left = point.x * barWidth
            val top = height - height * point.y.toFloat() / maxTally
            canvas.drawRect(left, top, left + barWidth, height.toFloat(), barPaint)
        }
        markerListener?.accept(markerColor, (markerValue * barWidth + barWidth / 2).toInt())
    }
}
