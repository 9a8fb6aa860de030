package com.syrino.android.views.widgets

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts a gap (in dp) between a vertical list's rows; with edges, also above the first row and
 * below the last.
 */
class SpaceDecoration(private val spacingDp: Int, private val includeEdges: Boolean) : RecyclerView.ItemDecoration()
{
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State)
    {
        val spacing = (spacingDp * view.resources.displayMetrics.density).toInt()
        val position = parent.getChildAdapterPosition(view)
        val last = position == state.itemCount - 1
        outRect.top = if (position == 0) (if (includeEdges) spacing else 0) else spacing
        outRect.bottom = if (last && includeEdges) spacing else 0
    }
}
