package com.syrino.android.views.utils

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.syrino.android.contexts.MBApplication

/**
 * Small view helpers shared by the components and screens.
 */
object ViewHelper
{
    @JvmField val HIGH_ELEVATION = dp(4f)
    @JvmField val VERY_HIGH_ELEVATION = dp(8f)

    private fun dp(value: Float): Float = value * MBApplication.getContext().resources.displayMetrics.density

    @JvmStatic
    fun getDimen(@DimenRes res: Int): Int = MBApplication.getContext().resources.getDimensionPixelSize(res)

    @JvmStatic
    @ColorInt
    fun getColor(@ColorRes res: Int): Int = ContextCompat.getColor(MBApplication.getContext(), res)

    @JvmStatic
    fun getDrawable(@DrawableRes res: Int): Drawable? = ContextCompat.getDrawable(MBApplication.getContext(), res)

    /** Shows each view (visible); null views are skipped. */
    @JvmStatic
    fun showViews(vararg views: View?) = views.forEach { it?.visibility = View.VISIBLE }

    /** Removes each view from the layout (gone); null views are skipped. */
    @JvmStatic
    fun removeViews(vararg views: View?) = views.forEach { it?.visibility = View.GONE }

    @JvmStatic
    fun toggleViews(show: Boolean, vararg views: View?) = if (show) showViews(*views) else removeViews(*views)

    @JvmStatic
    fun setOnClickToViews(action: (View) -> Unit, vararg views: View?) = views.forEach { it?.setOnClickListener(action) }

    /** Changes only the margins given; a null keeps the current one. */
    @JvmStatic
    fun alterMargins(view: View, left: Int?, top: Int?, right: Int?, bottom: Int?)
    {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams
            ?: ViewGroup.MarginLayoutParams(view.layoutParams ?: ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        left?.let { params.leftMargin = it }
        top?.let { params.topMargin = it }
        right?.let { params.rightMargin = it }
        bottom?.let { params.bottomMargin = it }
        view.layoutParams = params
    }

    @JvmStatic
    fun alterPaddingAll(view: View, padding: Int) = view.setPadding(padding, padding, padding, padding)

    @JvmStatic
    fun toggleElevation(show: Boolean, elevation: Float, view: View)
    {
        view.elevation = if (show) elevation else 0f
    }

    @JvmStatic
    fun setTopBarDefaultElevation(view: View) = toggleElevation(true, HIGH_ELEVATION, view)

    @JvmStatic
    fun getViewXOnScreen(view: View): Int = IntArray(2).also { view.getLocationOnScreen(it) }[0]

    @JvmStatic
    fun getViewXCenterOnScreen(view: View): Int = getViewXOnScreen(view) + view.width / 2

    /** True when any part of the view lies inside the parent's visible rectangle; a detached view (scrolled away) does not. */
    @JvmStatic
    fun isViewInVerticalBound(parent: View, view: View?): Boolean
    {
        if (view == null || !view.isAttachedToWindow) return false
        val bounds = Rect()
        parent.getHitRect(bounds)
        return view.getLocalVisibleRect(bounds)
    }

    /** The color a share of the way (0 to 1) from one color to another. */
    @JvmStatic
    @ColorInt
    fun blendColors(@ColorInt from: Int, @ColorInt to: Int, ratio: Float): Int
    {
        val inverse = 1f - ratio
        return Color.argb(
            (Color.alpha(from) * inverse + Color.alpha(to) * ratio).toInt(),
            (Color.red(from) * inverse + Color.red(to) * ratio).toInt(),
            (Color.green(from) * inverse + Color.green(to) * ratio).toInt(),
            (Color.blue(from) * inverse + Color.blue(to) * ratio).toInt())
    }

    /** The color with its alpha set to a share (0 to 1) of full opacity. */
    @JvmStatic
    @ColorInt
    fun adjustColorAlpha(@ColorInt color: Int, alpha: Float): Int =
        Color.argb((255 * alpha).toInt(), Color.red(color), Color.green(color), Color.blue(color))
}
