/*
 * Integer codes for image shapes, with getRatio turning a code into width divided by height.
 */
package com.syrino.android.models.constants

/**
 * Width-to-height ratios of images, by code.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class AspectRatio
{
    companion object
    {
        const val SQUARE        = 0
        const val FOUR_BY_THREE = 1
        const val THREE_BY_TWO  = 2
        const val SIXTEEN_BY_NINE = 3
        const val BANNER        = 4

        // SQUARE and any unknown code both give 1f; THREE_BY_TWO gives 1.5f, so an image 300 wide
        // is 200 high.
        fun getRatio(@AspectRatio ratio: Int): Float = when (ratio)
        {
            FOUR_BY_THREE   -> 4f / 3f
            THREE_BY_TWO    -> 3f / 2f
            SIXTEEN_BY_NINE -> 16f / 9f
            BANNER          -> 4.736842f
            else            -> 1f
        }
    }
}
