/*
 * Binds a product list row, shows or hides its avatar, purchased icon, titles, description and
 * connector line from the model on each populate, and turns off clipping on the row's parent.
 * onInitializeLayout must run before onPopulateView, because it sets the lateinit binding that
 * onPopulateView reads.
 */
package com.syrino.android.views.component.content

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.doOnAttach
import com.syrino.android.R
import com.syrino.android.databinding.ComponentProductListItemBinding
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.ProductListItemModel
import com.syrino.android.views.component.BaseComponent

class ProductListItemComponent(model: ProductListItemModel)
    : BaseComponent<ProductListItemComponent, ProductListItemModel>(model) {

    private lateinit var binding: ComponentProductListItemBinding

    override fun onInitializeLayout(view: View) {
        binding = ComponentProductListItemBinding.bind(view)

        // Before attach the parent is not set yet, so the clipping change waits for attach when
        // the view is still detached.
        if(ViewCompat.isAttachedToWindow(view)) {
            avoidParentClipping(view)
        }
        else {
            view.doOnAttach { avoidParentClipping(it) }
        }
    }

    /**
     * Lets row content such as the connector line draw outside the parent's bounds and padding;
     * the cast throws if the parent is not a ViewGroup.
     */
    private fun avoidParentClipping(view: View) {
        (view.parent as ViewGroup).apply {
            clipChildren = false
            clipToPadding = false
        }
    }

    override fun onRenderLayout() {
    }

    override fun onPopulateView() {
        model.run {
            // Both are set on every populate, so a reused view with no avatar hides the old ones.
            binding.avatar.visible(hasAvatar())
            // The purchased icon needs an avatar too, so a purchased item without an avatar shows
            // no icon.
            binding.purchasedIcon.visible(hasAvatar() && isAlreadyPurchased)
            if (hasAvatar()) {
                binding.avatar.load(model.avatarUrl)
            }

            binding.contextTitle.visible(hasContextTitle())
            if(hasContextTitle())
                binding.contextTitle.text = contextTitle

            binding.mainTitle.visible(hasMainTitle())
            if(hasMainTitle())
                binding.mainTitle.text = mainTitle

            binding.description.visible(hasDescription())
            if(hasDescription())
                binding.description.text = description

            // hasLine is used as a plain flag, with no text to check.
            binding.connectorLine.visible(hasLine)
        }
    }

    override fun getLayoutResource(): Int = R.layout.component_product_list_item

}
