/*
 * Shows up to two prices as HTML text in outlined boxes, plus an optional divider line and an "or"
 * label between the two prices. onInitializeLayout binds the views and outlines the price boxes.
 * onPopulateView then sets visibility and text from the model, and needs the lateinit binding set
 * first.
 */
package com.syrino.android.views.component.content

import android.view.View
import com.syrino.android.R
import com.syrino.android.databinding.ComponentProductListItemPriceBinding
import com.syrino.android.extensions.ColorPainter
import com.syrino.android.extensions.toggleVisibilityWithAction
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.ProductListItemPriceModel
import com.syrino.android.views.component.BaseComponent

class ProductListItemPriceComponent(model: ProductListItemPriceModel)
    : BaseComponent<ProductListItemPriceComponent, ProductListItemPriceModel>(model) {

    private lateinit var binding: ComponentProductListItemPriceBinding

    override fun onInitializeLayout(view: View) {
        binding = ComponentProductListItemPriceBinding.bind(view)

        // Outlines each price box with a stroke on its background drawable, using the 2dp
        // dimension and the grey_5 color.
        ColorPainter.paintStroke(binding.leftPrice.background, R.dimen.pixel_2dp, R.color.grey_5)
        ColorPainter.paintStroke(binding.rightPrice.background, R.dimen.pixel_2dp, R.color.grey_5)
    }

    override fun onRenderLayout() {
    }

    override fun onPopulateView() {
        binding.line.visible(model.showLineDivider)

        // The lambda runs on the price view itself, so setTextAsHtml renders any markup in
        // leftPrice. The view's visibility follows hasLeftPrice().
        binding.leftPrice.toggleVisibilityWithAction(
            model.hasLeftPrice(),
            { setTextAsHtml(model.leftPrice) }
        )

        // The "or" label shows only between two prices, so a lone price shows with no separator.
        binding.orTextview.visible(model.hasLeftPrice() && model.hasRightPrice())

        // Follows the same pattern as the left price, keyed on hasRightPrice().
        binding.rightPrice.toggleVisibilityWithAction(
            model.hasRightPrice(),
            { setTextAsHtml(model.rightPrice) }
        )
    }

    override fun getLayoutResource(): Int = R.layout.component_product_list_item_price

}
