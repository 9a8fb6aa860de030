package com.syrino.android.models.utils

/** Image URLs, made by the image service's helper (ImageKitUtil). */
object ImgUtil
{
    @JvmStatic
    @JvmOverloads
    fun generateImagePath(path: String, width: Int, height: Int, fit: Int = 0): String =
        ImageKitUtil.generateImagePath(path, width, height, fit)

    @JvmStatic
    fun generateCircleImagePath(path: String, diameter: Int): String =
        ImageKitUtil.generateCircleImagePath(path, diameter)
}
