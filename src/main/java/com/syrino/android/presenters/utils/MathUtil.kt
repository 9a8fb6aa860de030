package com.syrino.android.presenters.utils

import kotlin.math.roundToInt

object MathUtil
{
    /** The height for [width] at an aspect ratio of width / height. */
    @JvmStatic
    fun getHeightFromAspectRatio(width: Int, aspectRatio: Float): Int =
        if (aspectRatio <= 0f) 0 else (width / aspectRatio).roundToInt()
}
