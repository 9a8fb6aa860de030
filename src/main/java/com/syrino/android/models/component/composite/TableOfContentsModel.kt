package com.syrino.android.models.component.composite

import com.syrino.android.models.component.BaseComponentModel

/**
 * A course's table of contents: how many rows it lists, and whether the progress card heads
 * them and a "see more" button follows them.
 */
class TableOfContentsModel : BaseComponentModel<TableOfContentsModel>()
{
    var itemCount = 0
    var showCurrentProgress = true
    var showSeeMore = false
}
