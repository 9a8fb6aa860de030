/*
 * Recolours drawables and image views from either a colour resource, resolved through getColor, or
 * a colour int.
 */
package com.syrino.android.extensions

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.graphics.drawable.DrawableCompat

/** Colours drawables (a shape's fill, any other's tint) and image views (a colour filter). */
object ColorPainter
{
    @JvmStatic
    fun paint(drawable: Drawable?, @ColorRes color: Int) = paintColor(drawable, getColor(color))

    @JvmStatic
    fun paint(view: ImageView?, @ColorRes color: Int) = paintColor(view, getColor(color))

    @JvmStatic
    fun paintColor(drawable: Drawable?, @ColorInt color: Int)
    {
        // mutate gives the drawable its own state, so recolouring it doesn't change other
        // drawables loaded from the same resource.
        when (val target = drawable?.mutate())
        {
            // A null drawable does nothing; past this point drawable is known to be non-null.
            null -> return
            is GradientDrawable -> target.setColor(color)
            is ShapeDrawable -> target.paint.color = color
            else -> DrawableCompat.setTint(target, color)
        }
        drawable.invalidateSelf()
    }

    @JvmStatic
    fun paintColor(view: ImageView?, @ColorInt color: Int)
    {
        // SRC_IN keeps the image's alpha and replaces its colours, so transparent parts stay
        // transparent; a null view is ignored.
        view?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /** The outline of a shape drawable, [width] a dimension resource. */
    @JvmStatic
    fun paintStroke(drawable: Drawable?, @DimenRes width: Int, @ColorRes color: Int)
    {
        (drawable?.mutate() as? GradientDrawable)?.setStroke(getDp(width), getColor(color))
    }
}
