package com.syrino.android.views.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * A title bar of three item groups: left, middle and right. The middle group stays centred on the
 * bar whatever the widths of the side groups.
 */
class SelfBalancingTitleLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs)
{
    val leftGroup = group(Gravity.START or Gravity.CENTER_VERTICAL)
    val middleGroup = group(Gravity.CENTER)
    val rightGroup = group(Gravity.END or Gravity.CENTER_VERTICAL)

    private fun group(gravity: Int) = LinearLayout(context).also {
        it.orientation = LinearLayout.HORIZONTAL
        it.gravity = Gravity.CENTER_VERTICAL
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity))
    }
}
