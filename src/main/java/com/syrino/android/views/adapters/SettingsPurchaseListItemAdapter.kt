/*
 * Shows each SettingsPurchase as a settings-button row in an MNAdapter list that is fed by an
 * InfiniteLoadingProvider. The adapter registers one delegate with bodyManager. That delegate
 * claims every item, inflates component_settings_button, and binds avatars, title and a past-due
 * badge onto the holder's SettingsButtonModel before rendering it. Tapping a row marks its model
 * busy and asks PaymentController to launch plan info for the purchase's bundleId. The completion
 * callback marks the model idle again.
 */
package com.syrino.android.views.adapters

import android.view.View
import android.view.ViewGroup
import com.hannesdorfmann.adapterdelegates3.AbsListItemAdapterDelegate
import com.syrino.android.R
import com.syrino.android.extensions.inflate
import com.syrino.android.models.component.settings.SettingsButtonModel
import com.syrino.android.models.data.SettingsPurchase
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.PaymentController
import com.syrino.android.providers.InfiniteLoadingProvider
import com.syrino.android.views.component.settings.SettingsButtonComponent
import com.syrino.android.views.holders.MNViewHolder

class SettingsPurchaseListItemAdapter(
    infiniteLoadingProvider: InfiniteLoadingProvider<ArrayList<SettingsPurchase>>)
    
    : MNAdapter<SettingsPurchase, ArrayList<SettingsPurchase>>(infiniteLoadingProvider) {
    
    init {    
        // The delegate is registered during construction, so the body manager can route purchase
        // items to it before the first bind.
        bodyManager.addDelegate(SettingsPurchaseDelegate())
    }

    /**
     * Both type parameters are SettingsPurchase, so every list element already has the type this
     * delegate binds.
     */
    private class SettingsPurchaseDelegate : AbsListItemAdapterDelegate<SettingsPurchase, SettingsPurchase, SettingsPurchaseDelegate.SettingsPurchaseViewHolder>() {
        
        override fun isForViewType(item: SettingsPurchase, items: List<SettingsPurchase>, position: Int): Boolean {
            // isPurchaseForItem returns true, so this delegate claims any item at any position.
            return isPurchaseForItem(item, items, position)
        }
        
        override fun onBindViewHolder(item: SettingsPurchase, viewHolder: SettingsPurchaseViewHolder, payloads: List<Any>) {
            bindPurchase(item, viewHolder, payloads)
        }
        
        override fun onCreateViewHolder(parent: ViewGroup): SettingsPurchaseViewHolder {
            return createViewHolder(parent)
        }
        
        protected fun createViewHolder(parent: ViewGroup): SettingsPurchaseViewHolder {
            // Each holder gets its own inflated button layout, and the holder's init attaches its
            // component to that view.
            return SettingsPurchaseViewHolder(parent.inflate(R.layout.component_settings_button))
        }
        
        protected fun bindPurchase(
            item: SettingsPurchase,
            viewHolder: SettingsPurchaseViewHolder,
            payloads: List<Any>) {
            
            // The model belongs to the holder and is reused when the row is recycled, so every
            // field set below must be set again, or cleared, on each bind.
            val model = viewHolder.component.model
            
            model.setAvatars(item.avatars)
            model.label = item.title
            model.setLabelMaxLines(2)
                
            // The else branch matters for recycled holders: without clearBadge, a row that last
            // showed a past-due purchase would keep that badge.
            if (item.isPastDue)
                model.badge = BadgeModel.createSettingsPastDueBadge()
            else
                model.clearBadge()

            model.markDirty()
            // The handler captures this bind's item and holder, so replacing it on each bind keeps
            // a recycled row from launching the plan of an earlier purchase.
            viewHolder.component.model.setOnClickHandler { clickedModel -> onPurchaseClicked(viewHolder, item, clickedModel) }
            viewHolder.component.renderAndPopulate()
        }
        
        private fun onPurchaseClicked(
                viewHolder: SettingsPurchaseViewHolder,
                item: SettingsPurchase,
                model: SettingsButtonModel) {
            
            // The busy state is set before the launch and is cleared only by onLaunchComplete, so
            // the row stays busy until PaymentController invokes the callback.
            viewHolder.component.model.markBusy();
            PaymentController.launchPlanInfo(item.bundleId) { onLaunchComplete(viewHolder) }
        }
        
        private fun onLaunchComplete(viewHolder: SettingsPurchaseViewHolder) {
            // Reverses the markBusy from onPurchaseClicked once the launch reports completion.
            viewHolder.component.model.markIdle()
        }
        
        protected fun isPurchaseForItem(item: SettingsPurchase, items: List<*>, position: Int): Boolean {
            return true
        }
        
        class SettingsPurchaseViewHolder
        
        constructor(itemView: View)
                
            : MNViewHolder(itemView) {
                
            // Each holder owns one component and model, created once and reused for every purchase
            // bound to it.
            val component = SettingsButtonComponent(SettingsButtonModel())
            
            init {
                component.attachRootView(itemView)
            }
        }
    }
}
