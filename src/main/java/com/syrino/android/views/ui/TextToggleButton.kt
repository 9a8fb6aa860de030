/*
 * Keeps the shown text in step with three properties: each setter stores its value and then picks
 * onText or offText by the current toggle state.
 */
package com.syrino.android.views.ui

import android.content.Context
import android.util.AttributeSet

/**
 * A toggle shown as text: onText while toggled, offText otherwise.
 */
class TextToggleButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : CustomTextView(context, attrs)
{
    var onText: CharSequence = ""
        set(value) { field = value; refresh() }

    var offText: CharSequence = ""
        set(value) { field = value; refresh() }

    var isToggle = false
        set(value) { field = value; refresh() }

    private fun refresh()
    {
        text = if (isToggle) onText else offText
    }
}
