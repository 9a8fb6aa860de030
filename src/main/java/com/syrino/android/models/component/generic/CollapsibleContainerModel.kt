package com.syrino.android.models.component.generic

import com.syrino.android.models.component.BaseComponentModel

/**
 * A section whose header toggles its content. Collapsed, the header may show a one-line summary
 * of the content; hasHeaderError marks the header as needing attention. preExpansionListener runs
 * on a toggle, after isExpanded takes the new state and before the section renders it.
 */
open class CollapsibleContainerModel : BaseComponentModel<CollapsibleContainerModel>()
{
    var headerText: String = ""
    var isExpanded: Boolean = true
    var hasHeaderError: Boolean = false
    var contentSummary: String = ""
        private set
    var preExpansionListener: (() -> Unit)? = null

    fun clearContentSummary(): CollapsibleContainerModel = apply { contentSummary = "" }

    fun collapseAndSetContentSummary(summary: String): CollapsibleContainerModel
    {
        isExpanded = false
        contentSummary = summary
        return markDirty()
    }
}
