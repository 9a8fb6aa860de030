package com.syrino.android.views.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * The app's recycler view. It can stop taking touches from its children (a list inside a list),
 * and fade only the edges past which it continues.
 */
open class MBRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs)
{
    var interceptTouchEvents = true
    var fadeStartEdge = true
    var fadeEndEdge = true

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean = interceptTouchEvents && super.onInterceptTouchEvent(e)

    override fun getLeftFadingEdgeStrength(): Float = if (fadeStartEdge) super.getLeftFadingEdgeStrength() else 0f

    override fun getRightFadingEdgeStrength(): Float = if (fadeEndEdge) super.getRightFadingEdgeStrength() else 0f
}
