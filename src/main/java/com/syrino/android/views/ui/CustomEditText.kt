package com.syrino.android.views.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.syrino.android.presenters.utils.AppUtil

/**
 * The app's edit text, with shorthands for its text watchers and cursor.
 */
class CustomEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr)
{
    val trimmedText: String
        get() = text?.toString()?.trim() ?: ""

    val isBlank: Boolean
        get() = text.isNullOrBlank()

    fun setCursorToEnd()
    {
        setSelection(text?.length ?: 0)
    }

    /** Focuses the field with the cursor at the end, and shows the keyboard if asked. */
    fun forceFocus(showKeyboard: Boolean)
    {
        requestFocus()
        setCursorToEnd()
        if (showKeyboard) AppUtil.showKeyboard(this)
    }

    fun forceClearFocus(hideKeyboard: Boolean)
    {
        clearFocus()
        if (hideKeyboard) AppUtil.hideKeyboard()
    }

    fun addAfterTextChangedWatcher(watcher: (Editable) -> Unit)
    {
        addTextChangedListener(object : TextWatcher
        {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) = watcher(s)
        })
    }
}
