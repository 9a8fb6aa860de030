/*
 * Rewrites an image URL's "tr" query parameter, a comma-separated list of ImageKit
 * transformations, to ask for a given size, crop mode, rounding or blur. generateImagePath does
 * the core work: it parses the existing entries, replaces the width, height and crop entries, and
 * rebuilds the URL. The circle and blur variants call it and then append more entries through
 * appendQuerySeparator. Greyscale only logs a message and returns the path unchanged.
 */
package com.syrino.android.models.utils

import android.net.Uri
import com.syrino.android.extensions.getURLQueryParam
import com.syrino.android.extensions.toHttpUrlBuilder
import timber.log.Timber

object ImageKitUtil {

    @JvmStatic
    @JvmOverloads
    fun generateImagePath(
        path: String,
        width: Int,
        height: Int,
        fit: Int = 0
                         ): String {
        // A blank path gives "", and a path that can't be parsed into a URL builder is returned
        // unchanged. Example: img.jpg?tr=w-100,q-80 with width 300, height 200 and fit 0 becomes
        // img.jpg?tr=q-80,w-300,h-200,c-maintain-ratio.
        return if (path.isBlank()) "" else {
            val originalQueryString = path.getURLQueryParam("tr")
            // When the value is empty, split gives [""], and the filter removes it so the list
            // starts empty.
            val queryParamsList = originalQueryString.split(",").filter { it.isNotBlank() }.toMutableList()
            val newUrlBuilder = path.toHttpUrlBuilder() ?: return path
            // Each prefix is removed before its new value is added, so repeated calls don't stack
            // duplicates. Other entries keep their order, and the new ones go at the end.
            queryParamsList.removeAll { it.startsWith("w-") }
            queryParamsList.add("w-$width")
            queryParamsList.removeAll { it.startsWith("h-") }
            queryParamsList.add("h-$height")
            queryParamsList.removeAll { it.startsWith("c-") }
            queryParamsList.add("c-${fit.toFitMode()}")
            newUrlBuilder.setQueryParameter("tr", queryParamsList.joinToString(","))
            newUrlBuilder.build()
            // setQueryParameter percent-encodes the commas as %2C, and this replace puts literal
            // commas back.
            newUrlBuilder.toString().replace(Uri.encode(","), ",") ///eliminates %2C encoding
        }
    }

    /**
     * Sets only the width and removes any height entry, leaving the crop entry as it is. Unlike
     * generateImagePath, a blank path is not handled on its own here.
     */
    fun generatePathForImageRatio(path: String, width: Int): String {
        val originalQueryString = path.getURLQueryParam("tr")
        val queryParamsList = originalQueryString.split(",").filter { it.isNotBlank() }.toMutableList()
        val newUrlBuilder = path.toHttpUrlBuilder() ?: return path
        queryParamsList.removeAll { it.startsWith("w-") }
        queryParamsList.add("w-$width")
        queryParamsList.removeAll { it.startsWith("h-") }
        newUrlBuilder.setQueryParameter("tr", queryParamsList.joinToString(","))
        newUrlBuilder.build()
        return newUrlBuilder.toString().replace(Uri.encode(","), ",") ///eliminates %2C encoding
    }

    @JvmStatic
    fun generateCircleImagePath(
        path: String,
        diameter: Int
                               ): String {
        // Uses the diameter for both width and height, then adds r-max and f-png to the
        // transformation list.
        val newPath = this.generateImagePath(path, diameter, diameter)
        return if (newPath.isBlank()) newPath
        else "${newPath.appendQuerySeparator()}r-max,f-png"
    }

    @JvmStatic
    @JvmOverloads
    fun generateBlurImagePath(
        path: String,
        width: Int,
        height: Int,
        fit: Int = 3
                             ): String {
        // The default fit of 3 maps to c-crop, and bl-25 is then appended.
        val newPath = this.generateImagePath(path = path, width = width, height = height, fit = fit)
        return if (newPath.isBlank()) newPath
        else "${newPath.appendQuerySeparator()}bl-25"
    }

    @JvmStatic
    fun generateGreyScaleImagePath(path: String): String {
        Timber.d("ImageKit does not support greyscale")
        return path
    }

    private fun String.appendQuerySeparator(): String {
        // "img.jpg" with no tr becomes "img.jpg?tr=", a URL ending in "?tr=" or "," is left as it
        // is, and any other URL with tr gets a trailing comma so the next entry can be appended
        // directly.
        return when {
            !this.contains("?tr=") && !this.contains("&tr=") -> {
                this + "?tr="
            }
            this.endsWith(",") || this.endsWith("?tr=") -> this
            else -> this + ","
        }
    }

    // Maps a fit mode to ImageKit's crop parameter value
    private fun Int.toFitMode(): String {
        // Any code other than 2, 3, 6 or 7, including the default 0, gives maintain-ratio.
        return when (this) {
            2 -> "clip"
            3 -> "crop"
            6 -> "max"
            7 -> "min"
            else -> "maintain-ratio"
        }
    }
}
