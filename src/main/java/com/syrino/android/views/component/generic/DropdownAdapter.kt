/*
 * Adapts the dropdown's entries for a list, handing each row view request back to
 * DropdownComponent.createEntryView, which builds the view from the component's own model.
 */
package com.syrino.android.views.component.generic

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.syrino.android.R

class DropdownAdapter<T>(
    private val component: DropdownComponent<T>,
    context: Context,
    list: List<T>
) : ArrayAdapter<T>(context, R.layout.component_dropdown_list_item, list)
{

    /**
     * Both methods pass isFromSelection as false, so every row gets list padding rather than the
     * selected-field padding.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        return component.createEntryView(position, parent, false)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        return component.createEntryView(position, parent, false)
    }
}
