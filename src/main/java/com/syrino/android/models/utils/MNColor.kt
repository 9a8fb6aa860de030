/*
 * Resolves each palette colour once into a ColorInt field through the getColor extension. Callers,
 * Java ones included through @JvmField, then read plain ints with no resource lookup. All values
 * are fixed when the object first initializes, on first access to any field. A colour resource
 * that differs by configuration keeps the value it had at that moment.
 */
package com.syrino.android.models.utils

import com.syrino.android.R
import com.syrino.android.extensions.getColor

/** The palette's colour values (res/values/core_colors.xml). */
@Suppress("ObjectPropertyName")
object MNColor
{
    // The field names copy the resource names, snake_case included, which is why the naming
    // inspection is suppressed.
    @JvmField val white = getColor(R.color.white)
    @JvmField val black = getColor(R.color.black)
    @JvmField val transparent = getColor(R.color.transparent)
    @JvmField val text_on_light = getColor(R.color.text_on_light)
    @JvmField val placeholder = getColor(R.color.placeholder)
    @JvmField val grey_1 = getColor(R.color.grey_1)
    @JvmField val grey_3 = getColor(R.color.grey_3)
    @JvmField val grey_4 = getColor(R.color.grey_4)
    @JvmField val grey_5 = getColor(R.color.grey_5)
    @JvmField val grey_6 = getColor(R.color.grey_6)
    @JvmField val grey_7 = getColor(R.color.grey_7)
    @JvmField val grey_8 = getColor(R.color.grey_8)
    @JvmField val color_5 = getColor(R.color.color_5)
    @JvmField val color_12 = getColor(R.color.color_12)
    @JvmField val color_17 = getColor(R.color.color_17)
    @JvmField val color_25 = getColor(R.color.color_25)
    @JvmField val white_alpha10 = getColor(R.color.white_alpha10)
    @JvmField val white_alpha15 = getColor(R.color.white_alpha15)
    @JvmField val white_alpha60 = getColor(R.color.white_alpha60)
    @JvmField val white_alpha80 = getColor(R.color.white_alpha80)
    @JvmField val black_alpha20 = getColor(R.color.black_alpha20)
    @JvmField val black_alpha50 = getColor(R.color.black_alpha50)
}
