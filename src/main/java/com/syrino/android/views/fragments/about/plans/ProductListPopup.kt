/*
 * Popup describing one bundle: a title with its name, one list item per product space, and a
 * footer button whose label and action depend on the plan. forBundle stores both in the arguments.
 * onSetupComponents rebuilds everything from them, and a tap hands the bundle and plan to
 * PaymentController's payment flow.
 */
package com.syrino.android.views.fragments.about.plans

import com.syrino.android.R
import com.syrino.android.models.component.content.ProductListItemModel
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.finance.BundleData
import com.syrino.android.models.json.data.finance.PlanData
import com.syrino.android.presenters.PaymentController
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.content.ProductListItemComponent
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.PopupNavigation

/** The about page of a paid plan: the spaces its bundle gives access to, and the button that buys it. */
@PopupNavigation
class ProductListPopup : FullComponentFragment()
{
    override fun onSetupComponents()
    {
        // An empty BundleData is used when the argument is missing.
        val bundle = getArgumentSafe("bundle", BundleData())
        // Without a plan argument the bundle's suggested plan is used.
        val plan = getArgumentSafe("plan", bundle.suggestedPlan)
        TitleComponent(TitleModel.createFor(this).setTitle(bundle.name)).attachToFragment(this)
        val products = bundle.products.items
        products.forEachIndexed { index, product ->
            val space = SpaceInfo(product)
            addBodyComponent(ProductListItemComponent(ProductListItemModel().apply {
                avatarUrl = space.avatarUrl
                // A product whose space the user is already a member of is marked as purchased.
                isAlreadyPurchased = space.isMember
                contextTitle = space.typeName
                mainTitle = space.spaceTitle
                description = space.spaceSubTitle
                // Every item but the last draws a line: with 3 products, indexes 0 and 1 do and
                // index 2 does not.
                hasLine = index < products.size - 1
            }))
        }
        // Free is checked first, so a free plan shows "get access" even if it is also an interval
        // plan; a plan that is neither shows "buy".
        val title = when
        {
            plan.isFree -> R.string.get_access
            plan.isInterval -> R.string.subscribe
            else -> R.string.buy
        }
        addFooterComponent(ButtonComponent(ButtonModel().setTitle(title).setOnClickHandler { onBuyClicked(bundle, plan, it) })
                               .setStyle(ButtonStyle.FILL_SPACE)
                               .withHorizontalMarginsRes(R.dimen.pixel_16dp)
                               .withBottomMarginRes(R.dimen.pixel_18dp))
    }

    private fun onBuyClicked(bundle: BundleData, plan: PlanData, button: ButtonModel)
    {
        // The button is busy until the first callback of beginPaymentFlow returns it to idle; the
        // second callback is empty.
        button.markBusy()
        PaymentController.beginPaymentFlow(bundle, plan, { button.markIdle() }, { })
    }

    companion object
    {
        @JvmStatic
        fun forBundle(bundle: BundleData, plan: PlanData) = ProductListPopup().also {
            HackUtil.attachFragmentArgs(it, mapOf("bundle" to bundle, "plan" to plan))
        }
    }
}
