package com.syrino.android.models.json.data

import android.graphics.Color
import com.google.gson.annotations.SerializedName

/**
 * The header color a web page asks for, and whether it is light.
 */
class HeaderThemeData : JsonData
{
    @SerializedName("color") private var colorHex: String? = null
    @SerializedName("is_light") var isLight: Boolean = false
        private set

    val color: Int
        get() = ThemeData.parseColor(colorHex, 0)

    // Missing or unreadable colors count as empty.
    override val isEmpty: Boolean
        get() = runCatching { Color.parseColor(colorHex) }.isFailure
}
