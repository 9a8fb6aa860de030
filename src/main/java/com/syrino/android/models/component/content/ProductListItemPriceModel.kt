package com.syrino.android.models.component.content

import com.syrino.android.models.component.BaseComponentModel

/**
 * One or two prices (HTML) of a product, "or" between them.
 */
class ProductListItemPriceModel : BaseComponentModel<ProductListItemPriceModel>()
{
    var leftPrice = ""
    var rightPrice = ""
    var showLineDivider = false

    fun hasLeftPrice() = leftPrice.isNotBlank()
    fun hasRightPrice() = rightPrice.isNotBlank()
}
