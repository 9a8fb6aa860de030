package com.syrino.android.models.component.generic

import com.syrino.android.models.component.BaseComponentModel

/**
 * The model of a RecyclerComponent: the list's own adapter holds its content. The empty-state
 * text shows while the adapter has no items.
 */
class RecyclerModel : BaseComponentModel<RecyclerModel>()
{
    var matchParentHeight: Boolean = false
    var emptyStateText: String = ""

    /** In pixels; 0 for none. */
    var fixedHeight: Int = 0
        private set

    fun setFixedHeight(px: Int): RecyclerModel = apply { fixedHeight = px }

    fun setMatchParentHeight(match: Boolean): RecyclerModel = apply { matchParentHeight = match }

    fun setEmptyStateText(text: String?): RecyclerModel = apply { emptyStateText = text ?: "" }
}
