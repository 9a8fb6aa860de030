/*
 * Builds a horizontal row of image views from a list of avatar items, and recreates all children
 * on each setAvatars call. setSize and setSpacing only store pixel values, so they take effect
 * only on the next setAvatars call. Until setSize is called, the size is 32 dp.
 */
package com.syrino.android.views.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.annotation.DimenRes
import com.syrino.android.models.data.AvatarItem

/**
 * A row of round avatars; border style 1 rings each in white.
 */
class StackedAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs)
{
    private var sizePx = (32 * resources.displayMetrics.density).toInt()
    private var spacingPx = 0

    init
    {
        orientation = HORIZONTAL
    }

    fun setSize(@DimenRes size: Int)
    {
        sizePx = resources.getDimensionPixelSize(size)
    }

    /** The gap between avatars, in dp. */
    fun setSpacing(spacingDp: Int)
    {
        spacingPx = (spacingDp * resources.displayMetrics.density).toInt()
    }

    fun setAvatars(avatars: List<AvatarItem>)
    {
        removeAllViews()
        avatars.forEachIndexed { index, avatar ->
            val view = AsyncCircularImageView(context)
            if (avatar.borderStyle == 1)
            {
                view.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // The white stroke is 2 dp wide and is set as the view's background.
                    setStroke((2 * resources.displayMetrics.density).toInt(), Color.WHITE)
                }
            }
            // Only avatars after the first get a left margin, so n avatars have n−1 gaps; for
            // example, 8 dp at density 2 gives 16 px gaps.
            addView(view, LayoutParams(sizePx, sizePx).apply { if (index > 0) leftMargin = spacingPx })
            view.load(avatar.url)
        }
    }
}
