/*
 * Holds a gutter text label and its color. alignColors picks the color from a color style code,
 * the enabled state and the theme, using the same style groups as the icon gutter but setting only
 * the text color, with no lightness flag.
 */
package com.syrino.android.models.component.subcomponent.title

import androidx.annotation.StringRes
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.json.data.ThemeData
import com.syrino.android.models.utils.MNColor

class TextGutterModel : BaseGutterModel<TextGutterModel>()
{
    fun hasText() : Boolean = text.isNotBlank()

    var text : String = ""
        private set

    fun setText(title : String) : TextGutterModel
    {
        text = title
        return this
    }

    fun setText(@StringRes stringId : Int) : TextGutterModel
    {
        text = getStringTemplate(stringId)
        return this
    }

    var textColor = MNColor.white
        private set

    override fun alignColors(colorStyle : Int, theme : ThemeData) : TextGutterModel
    {
        super.alignColors(colorStyle, theme)
        when (colorStyle)
        {
            // Styles 1, 2, 3 and 201 give white when enabled and grey_6 when disabled.
            1, 2, 3, 201 ->
            {
                if (isEnabled)
                    setLightColor()
                else
                    textColor = MNColor.grey_6
            }
            100 ->
            {
                // Styles 100 and 101 take the theme's text color for header or button backgrounds,
                // whether or not the gutter is enabled.
                textColor = theme.textOnHeaderColor
            }
            101 ->
            {
                textColor = theme.textOnButtonColor
            }
            else ->
            {
                // Other styles use grey_1 when enabled and grey_5 when disabled.
                if (isEnabled)
                    setDarkColor()
                else
                    textColor = MNColor.grey_5
            }
        }

        return this
    }

    fun setLightColor() : TextGutterModel
    {
        textColor = MNColor.white
        return this
    }

    fun setDarkColor() : TextGutterModel
    {
        textColor = MNColor.grey_1
        return this
    }
}
