/*
 * Checks the CornerRadius factories. topOnly sets both top corners to the radius and both bottom
 * corners to zero, buildShapeAppearanceModel carries those sizes into a Material shape model, and
 * the Dp variant takes a dimension resource and stores its pixel size.
 */
package com.syrino.android.models.data

import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CornerRadiusTest
{
    @Test
    fun topOnlyLeavesTheBottomCornersSquare()
    {
        val radius = CornerRadius.topOnly(12)
        assertEquals(listOf(12f, 12f, 0f, 0f), listOf(radius.topLeft, radius.topRight, radius.bottomRight, radius.bottomLeft))

        val shape = radius.buildShapeAppearanceModel()
        val bounds = RectF(0f, 0f, 100f, 100f)
        // getCornerSize needs bounds, so a 100 by 100 box is passed; the 12 set above comes back
        // unchanged, and the bottom corner gives 0.
        assertEquals(12f, shape.topLeftCornerSize.getCornerSize(bounds))
        assertEquals(0f, shape.bottomLeftCornerSize.getCornerSize(bounds))
    }

    @Test
    fun dpFactoriesReadTheDimensionInPixels()
    {
        // A framework dimension is read through the same resources, so the expected pixels match
        // whatever density the test runs at.
        val res = android.R.dimen.app_icon_size
        val pixels = RuntimeEnvironment.getApplication().resources.getDimensionPixelSize(res)
        val radius = CornerRadius.topOnlyDp(res)
        assertEquals(listOf(pixels.toFloat(), pixels.toFloat(), 0f, 0f),
                     listOf(radius.topLeft, radius.topRight, radius.bottomRight, radius.bottomLeft))
    }
}
