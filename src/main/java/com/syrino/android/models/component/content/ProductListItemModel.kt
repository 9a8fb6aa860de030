package com.syrino.android.models.component.content

import com.syrino.android.models.component.BaseComponentModel

/**
 * A product in a plan's list: avatar (with a purchased mark), context title, title, description,
 * and the line that joins it to the next item.
 */
class ProductListItemModel : BaseComponentModel<ProductListItemModel>()
{
    var avatarUrl = ""
    var isAlreadyPurchased = false
    var contextTitle = ""
    var mainTitle = ""
    var description = ""
    var hasLine = false

    fun hasAvatar() = avatarUrl.isNotBlank()
    fun hasContextTitle() = contextTitle.isNotBlank()
    fun hasMainTitle() = mainTitle.isNotBlank()
    fun hasDescription() = description.isNotBlank()
}
