package com.syrino.android.models.json.data

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A space's colors. The server sends the header and button colors; the colors drawn on them are
 * derived from how light they are.
 */
class ThemeData(
    @SerializedName("header_color") private var headerColorHex: String? = null,
    @SerializedName("button_color") private var buttonColorHex: String? = null) : Serializable
{
    val headerColor: Int
        get() = parseColor(headerColorHex, DEFAULT_COLOR)
    val buttonColor: Int
        get() = parseColor(buttonColorHex, headerColor)

    val isHeaderColorLight: Boolean
        get() = isLight(headerColor)
    val isButtonColorLight: Boolean
        get() = isLight(buttonColor)

    val textOnHeaderColor: Int
        get() = if (isHeaderColorLight) DARK_TEXT else Color.WHITE
    val textOnButtonColor: Int
        get() = if (isButtonColorLight) DARK_TEXT else Color.WHITE

    // A button color too light to read on white gives way to the dark text color.
    val buttonTextOnWhiteBackground: Int
        get() = if (ColorUtils.calculateContrast(buttonColor, Color.WHITE) < 2.0) DARK_TEXT else buttonColor
    val linkColor: Int
        get() = buttonTextOnWhiteBackground

    companion object
    {
        private const val DEFAULT_COLOR = 0xFF3A5BA0.toInt()
        private const val DARK_TEXT = 0xFF1F2329.toInt()

        @JvmStatic
        fun isLight(color: Int): Boolean = ColorUtils.calculateLuminance(color) > 0.5

        @JvmStatic
        fun parseColor(hex: String?, fallback: Int): Int =
            try
            {
                if (hex.isNullOrBlank()) fallback else Color.parseColor(hex)
            }
            catch (e: IllegalArgumentException)
            {
                fallback
            }
    }
}
