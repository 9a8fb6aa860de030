package com.syrino.android.models.view

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * What a BadgeView shows: a short text with an optional left icon and right (action) icon.
 */
class BadgeModel(
    var text: String = "",
    @DrawableRes var leftIconResId: Int = 0,
    @DrawableRes var rightIconResId: Int = 0,
    @ColorInt var textColor: Int? = null,
    @ColorInt var backgroundColor: Int? = null
)
{
    /** Anything the badge's owner wants back on a click. */
    var tag: Any? = null
}
