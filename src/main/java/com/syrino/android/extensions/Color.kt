@file:JvmName("ColorKt")

package com.syrino.android.extensions

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/** The colour at the light transparency used behind icons of that colour. */
@ColorInt
fun @receiver:ColorInt Int.lightBackgroundTransparency(): Int = ColorUtils.setAlphaComponent(this, 0x1A)

/** The colour as a disabled control shows it: half transparent. */
@ColorInt
fun @receiver:ColorInt Int.toDisabledColor(): Int = ColorUtils.setAlphaComponent(this, 0x80)

/** "#RRGGBB", or "#AARRGGBB" with [withAlpha]. */
fun @receiver:ColorInt Int.toHexString(withAlpha: Boolean): String =
    if (withAlpha) String.format("#%08X", this) else String.format("#%06X", this and 0xFFFFFF)

/** A colour that shows: not fully transparent. */
fun @receiver:ColorInt Int.isValidColor(): Boolean = Color.alpha(this) != 0
