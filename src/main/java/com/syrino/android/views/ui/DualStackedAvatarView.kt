/*
 * Lays out two 40dp circular image views in a row, with the right one pulled left by a negative
 * margin of a quarter of the size. At a density of 2, each view is 80px wide and the two overlap
 * by 20px.
 */
package com.syrino.android.views.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.syrino.android.extensions.visible

/**
 * Two avatars side by side, the right one overlapping the left. An empty URL hides its avatar.
 */
class DualStackedAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs)
{
    private val left = AsyncCircularImageView(context)
    private val right = AsyncCircularImageView(context)

    init
    {
        orientation = HORIZONTAL
        val size = (40 * resources.displayMetrics.density).toInt()
        addView(left, LayoutParams(size, size))
        addView(right, LayoutParams(size, size).apply { leftMargin = -size / 4 })
    }

    fun setLeftImageUrl(url: String?) = setImage(left, url)

    fun setRightImageUrl(url: String?) = setImage(right, url)

    /**
     * Loading even a blank URL clears the view, so a hidden avatar keeps no earlier image, and a
     * late image for the old URL is dropped.
     */
    private fun setImage(view: AsyncImageView, url: String?)
    {
        view.visible(!url.isNullOrBlank())
        view.load(url)
    }
}
