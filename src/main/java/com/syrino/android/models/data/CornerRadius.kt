/*
 * Holds four corner radii and turns them into Material shape objects. Instances come only from the
 * companion factories, which all funnel into allDistinct. The Dp variants first run each value
 * through the dp extension, and allDistinct then converts the Int values to Float.
 * buildShapeAppearanceModel gives every corner the ROUNDED family with its stored radius, and
 * buildShapeDrawable wraps that model in a MaterialShapeDrawable.
 */
package com.syrino.android.models.data

import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.syrino.android.extensions.dp

/**
 * The constructor is private, so outside code must go through the factories. The order of the
 * arguments is top-left, top-right, bottom-right, bottom-left, clockwise from the top-left corner.
 */
class CornerRadius private constructor(
        val topLeft: Float = 0f,
        val topRight: Float = 0f,
        val bottomRight: Float = 0f,
        val bottomLeft: Float = 0f,
)
{
    companion object
    {
        // All four radii are 0, so the shape built from this has square corners.
        fun empty(): CornerRadius =
            CornerRadius()

        fun singleDp(radiusDp: Int): CornerRadius =
            single(radiusDp.dp)
        fun single(radius: Int): CornerRadius =
            allDistinct(radius, radius, radius, radius)

        fun topOnlyDp(radiusDp: Int): CornerRadius =
            topOnly(radiusDp.dp)
        // The bottom corners are forced to 0. For example, topOnly(8) gives 8, 8, 0, 0.
        fun topOnly(radius: Int): CornerRadius =
            allDistinct(radius, radius, 0, 0)

        fun allDistinctDp(topLeft: Int, topRight: Int, bottomRight: Int, bottomLeft: Int): CornerRadius {
            return allDistinct(topLeft.dp, topRight.dp, bottomRight.dp, bottomLeft.dp)
        }
        fun allDistinct(topLeft: Int, topRight: Int, bottomRight: Int, bottomLeft: Int): CornerRadius {
            return CornerRadius(
                    topLeft.toFloat(),
                    topRight.toFloat(),
                    bottomRight.toFloat(),
                    bottomLeft.toFloat()
            )
        }
    }

    override fun toString(): String
    {
        return "Corner Radius { " +
                "TopLeft: " + topLeft + ", " +
                "TopRight: " + topRight + ", " +
                "BottomRight " + bottomRight + ", " +
                "BottomLeft " + bottomLeft +
                " }"
    }

    /**
     * Every corner uses the ROUNDED family, even a corner whose radius is 0.
     */
    fun buildShapeAppearanceModel(): ShapeAppearanceModel =
        ShapeAppearanceModel()
            .toBuilder()
            .setTopLeftCorner(CornerFamily.ROUNDED, topLeft)
            .setTopRightCorner(CornerFamily.ROUNDED, topRight)
            .setBottomRightCorner(CornerFamily.ROUNDED, bottomRight)
            .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeft)
            .build()

    fun buildShapeDrawable(): MaterialShapeDrawable =
        MaterialShapeDrawable(buildShapeAppearanceModel())
}
