package com.syrino.android.models.view

import com.syrino.android.models.json.data.ThemeData

/**
 * What a ButtonView shows: a title, filled or outlined in a theme's button color, at a size.
 */
class ButtonViewModel private constructor(
    val title: String,
    val size: Int,
    val theme: ThemeData,
    val isFilled: Boolean)
{
    companion object
    {
        @JvmStatic
        fun asFill(title: String, size: Int, theme: ThemeData): ButtonViewModel = ButtonViewModel(title, size, theme, true)

        @JvmStatic
        fun asOutline(title: String, size: Int, theme: ThemeData): ButtonViewModel = ButtonViewModel(title, size, theme, false)
    }
}
