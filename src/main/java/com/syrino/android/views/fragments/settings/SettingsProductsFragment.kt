/*
 * Shows the spaces that come with a bundle. The bundle passed as argument gives the title right
 * away; then the full bundle is fetched, and one row per product is added when it arrives. A
 * failed fetch shows an error dialog and adds no rows.
 */
package com.syrino.android.views.fragments.settings

import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.finance.BundleData
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.utils.DialogUtil

/** Every space a purchased bundle gives access to; each opens its about screen. */
@PopupNavigation
class SettingsProductsFragment : BaseSettingsFragment<SettingsProductsFragment>()
{
    override fun onSetupComponents()
    {
        super.onSetupComponents()
        // Without a "bundle" argument, an empty BundleData is used.
        val bundle = getArgumentSafe("bundle", BundleData())
        setTitle(bundle.name)
        // The purchase holds only the first products: the bundle itself lists them all.
        NetworkPresenter.getBundle(this, bundle.id, { showProducts(it) }, { DialogUtil.showError(it) })
    }

    private fun showProducts(bundle: BundleData)
    {
        // The reply can arrive after the screen's view is gone, and then no rows are added.
        if (!isViewAvailable()) return
        bundle.products.items.map { SpaceInfo(it) }.forEach { space ->
            addButton(space.spaceTitle, arrayListOf(space.avatarUrl), { button ->
                button.markBusy()
                ContentController.selectSpaceInfoForAboutPopup(space)
                    .withSuccessHandler { button.markIdle() }
                    .withErrorHandler { button.markIdle() }
                    .go()
            })
        }
        // Called once, after every product row is added, since these rows come after the initial
        // setup.
        renderAndPopulate()
    }

    companion object
    {
        @JvmStatic
        fun forBundle(bundle: BundleData) = SettingsProductsFragment().also { HackUtil.attachFragmentArg(it, "bundle", bundle) }
    }
}
