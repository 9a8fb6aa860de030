/*
 * Describes an icon in a title gutter: its drawable resource, its tint, a flag saying whether that
 * tint is light, and an optional count indicator. alignColors chooses the tint from a color style
 * code, the enabled state and the theme. Preset setters pick common drawables, and
 * setIndicatorCount keeps the shown flag in step with the count.
 */
package com.syrino.android.models.component.subcomponent.title

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.models.json.data.ThemeData
import com.syrino.android.models.utils.MNColor

class IconGutterModel : BaseGutterModel<IconGutterModel>()
{
    var iconResId = 0
        private set

    var iconColor = MNColor.white
        private set

    private var iconColorLight = true

    /**
     * This setter is public, so callers can show the indicator without a count, and
     * hasIndicatorCount still returns false in that case.
     */
    var indicatorShown = false

    var indicatorCount = 0
        private set

    override fun alignColors(colorStyle : Int, theme : ThemeData) : IconGutterModel
    {
        super.alignColors(colorStyle, theme)
        when (colorStyle)
        {
            // Styles 1, 2, 3 and 201 give a white tint when enabled. When disabled they use the
            // grey_7 resource, still flagged as light.
            1, 2, 3, 201 ->
            {
                if (isEnabled)
                    setLightColor()
                else
                    setColorRes(R.color.grey_7, true)
            }
            100 ->
            {
                // The light flag is the inverse of the header color's lightness, so a dark header
                // gives a tint marked light. Style 101 applies the same rule to button colors.
                setColor(theme.textOnHeaderColor, !theme.isHeaderColorLight)
            }
            101 ->
            {
                setColor(theme.textOnButtonColor, !theme.isButtonColorLight)
            }
            else ->
            {
                // Any other style, for example 0, falls back to grey_1 marked dark, or to the
                // grey_5 resource when disabled.
                if (isEnabled)
                    setDarkColor()
                else
                    setColorRes(R.color.grey_5, false)
            }
        }

        return this
    }

    //region Colors

    val isIconColorLight : Boolean
        get() = iconColorLight

    fun setColor(@ColorInt color : Int, isColorLight : Boolean) : IconGutterModel
    {
        iconColor = color
        iconColorLight = isColorLight
        return this
    }

    fun setColorRes(@ColorRes colorId : Int, isColorLight : Boolean) : IconGutterModel
    {
        return setColor(getColor(colorId), isColorLight)
    }

    fun setLightColor() : IconGutterModel = setColor(MNColor.white, true)

    fun setDarkColor() : IconGutterModel = setColor(MNColor.grey_1, false)

    //endregion

    fun setIconRes(iconId : Int) : IconGutterModel
    {
        iconResId = iconId
        return this
    }

    fun setIconBackArrow() : IconGutterModel = setIconRes(R.drawable.arrow_back_24)

    fun setIconDownArrow() : IconGutterModel = setIconRes(R.drawable.chevron_down_24)

    fun setIconMenu() : IconGutterModel = setIconRes(R.drawable.menu_show_24)

    fun setIcon3Dot() : IconGutterModel = setIconRes(R.drawable.more_24)

    fun setIconSearch() : IconGutterModel = setIconRes(R.drawable.search_24)

    fun setIconFilter() : IconGutterModel = setIconRes(R.drawable.filter_24)

    fun hasIndicatorCount() : Boolean
    {
        return indicatorCount > 0
    }

    fun setIndicatorCount(count : Int) : IconGutterModel
    {
        indicatorCount = count
        // A count of zero or less hides the indicator. For example, setIndicatorCount(3) shows it
        // and setIndicatorCount(0) hides it.
        indicatorShown = count > 0

        return this
    }

    fun clearIndicator() : IconGutterModel
    {
        indicatorShown = false
        indicatorCount = 0

        return this
    }
}
