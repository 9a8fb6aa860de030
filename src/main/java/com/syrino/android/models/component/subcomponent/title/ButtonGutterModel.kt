/*
 * Holds a gutter button's label and integer style through chaining setters. The label comes either
 * from a literal or from a string resource via getStringTemplate.
 */
package com.syrino.android.models.component.subcomponent.title

import androidx.annotation.StringRes
import com.syrino.android.extensions.getStringTemplate

class ButtonGutterModel : BaseGutterModel<ButtonGutterModel>()
{
    /**
     * An empty or whitespace-only label counts as no text.
     */
    fun hasText() : Boolean = text.isNotBlank()

    var text : String = ""
        private set

    fun setText(title : String) : ButtonGutterModel
    {
        text = title
        return this
    }

    fun setText(@StringRes stringId : Int) : ButtonGutterModel
    {
        text = getStringTemplate(stringId)
        return this
    }

    var style : Int = 100
        private set

    fun setStyle(value : Int) : ButtonGutterModel
    {
        style = value
        return this
    }
}
