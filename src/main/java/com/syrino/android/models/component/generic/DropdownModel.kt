package com.syrino.android.models.component.generic

import com.syrino.android.models.component.BaseComponentModel

/**
 * A choice of one entry from a list, with a header, a hint shown while nothing is chosen and an
 * error text. Style 1 is for dark backgrounds.
 */
class DropdownModel<T> : BaseComponentModel<DropdownModel<T>>()
{
    val entries: MutableList<T> = mutableListOf()
    var selectedItem: T? = null
    var headerText: String = ""
    var hintText: String = ""
    var errorText: String = ""
    var style: Int = 0
    var onSelectedItemListener: ((T) -> Unit)? = null

    fun hasSelectedItem(): Boolean = selectedItem != null && entries.contains(selectedItem)

    fun hasErrorText(): Boolean = errorText.isNotBlank()

    fun clearSelectedItem(): DropdownModel<T> = apply { selectedItem = null }

    fun clearErrorText(): DropdownModel<T> = apply { errorText = "" }

    /** Selects the first entry that matches, or nothing. */
    fun setSelectedItemConditional(condition: (T) -> Boolean): DropdownModel<T> =
        apply { selectedItem = entries.firstOrNull(condition) }
}
