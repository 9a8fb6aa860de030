/*
 * Builds, in code, a full-width list row that holds one centred spinner, for the end of a paged
 * list. The setters return the holder, so colour and size can be chained after construction.
 */
package com.syrino.android.views.adapters

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.syrino.android.views.ui.SpinnerView

/**
 * The row at the end of a list while its next page loads: a centred spinner.
 */
class LoadingViewHolder(context: Context) : RecyclerView.ViewHolder(FrameLayout(context).apply {
    /**
     * 16 dp in pixels: at density 2.0 the padding is 32 px on every side.
     */
    val padding = (16 * context.resources.displayMetrics.density).toInt()
    setPadding(padding, padding, padding, padding)
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    addView(SpinnerView(context).apply { setColor(1) },
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
})
{
    // The spinner is the frame's only child, added at index 0 in the constructor.
    private val spinner: SpinnerView
        get() = (itemView as FrameLayout).getChildAt(0) as SpinnerView

    fun setSpinnerColor(color: Int): LoadingViewHolder = apply { spinner.setColor(color) }

    fun setSpinnerSize(dp: Int): LoadingViewHolder = apply {
        val px = (dp * itemView.resources.displayMetrics.density).toInt()
        spinner.layoutParams = FrameLayout.LayoutParams(px, px, Gravity.CENTER)
    }
}
