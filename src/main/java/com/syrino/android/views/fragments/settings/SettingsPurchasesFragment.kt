/*
 * Shows a summary of the user's payments. Setup puts a spinner in the body and requests the
 * summary. On success it rebuilds the body with a price summary and sections for upcoming charges,
 * active subscriptions, one-time purchases and free items. On failure it shows the error and goes
 * back. Each section gets a view-more button that opens SettingsPurchasesListFragment for that
 * category when the server reports more entries than it returned. Tapping an entry marks its
 * button busy until PaymentController reports that the plan info has launched.
 */
package com.syrino.android.views.fragments.settings

import com.syrino.android.R
import com.syrino.android.extensions.getDimen
import com.syrino.android.models.component.settings.SettingsButtonModel
import com.syrino.android.models.data.Community
import com.syrino.android.models.json.data.finance.PaymentsSummaryData
import com.syrino.android.models.json.data.finance.PurchasedBundleTinyData
import com.syrino.android.models.json.data.finance.SubscriptionData
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.PaymentController
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.utils.PaymentUtils
import com.syrino.android.views.component.generic.PlaceholderComponent
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.utils.DialogUtil

@PopupNavigation
class SettingsPurchasesFragment : BaseSettingsFragment<SettingsPurchasesFragment>() {
    override fun onSetupComponents() {
        super.onSetupComponents()

        setTitle(R.string.purchases)

        // Runs during component setup, so the spinner placeholder is in place while the request is
        // pending.
        loadSummary()
    }

    private fun loadSummary() {
        addBodyComponent(PlaceholderComponent.darkSpinnerPlaceholder())

        NetworkPresenter.getPaymentsSummary(this, ::onSummaryReceived, ::onSummaryError)
    }

    private fun onSummaryReceived(payments: PaymentsSummaryData) {
        // Resets the body built by loadSummary before the sections are added, so the spinner does
        // not stay above the summary.
        reset()

        renderSummary(payments)
    }

    private fun onSummaryError(error: CommandError) {
        DialogUtil.showError(error)

        // Without a summary there is nothing to show, so the screen is left.
        FragmentNavigator.handleBackPressed()
    }

    private fun renderSummary(payments: PaymentsSummaryData) {
        // Decided by the server's totalCount, not by how many items came back.
        val hasPricing = payments.upcomingCharges.totalCount > 0

        if (hasPricing) {
            // The first upcoming charge is treated as the next bill. This assumes items is
            // non-empty whenever totalCount is above zero.
            val nextBill = payments.upcomingCharges.items.first()
            setPriceSummary(nextBill)
        }

        // The safe call skips the margin when no box is added. The box gets a 20dp top margin only
        // when no price summary sits above it, and 0 otherwise.
        addPastDueSubscriptionDangerBoxIfNecessary(this)?.apply {
            withTopMargin(if (!hasPricing) getDimen(R.dimen.pixel_20dp) else 0)
        }

        if (hasPricing) {
            addSection(R.string.upcoming_charges)

            payments.upcomingCharges.items.forEach(::addSubscriptionButton)

            // For example, totalCount 7 with 3 items gives true and adds a view-more button; 3
            // with 3 adds none.
            val hasMore = payments.upcomingCharges.totalCount > payments.upcomingCharges.items.size

            if (hasMore) {
                addButton(R.string.view_more, ::showUpcomingCharges)
            }
        }

        if (payments.subscriptions.totalCount > 0) {
            addSection(R.string.active_subscriptions)

            // Subscription entries here are PurchasedBundleTinyData, so they share the purchase
            // button; only upcoming charges use addSubscriptionButton.
            payments.subscriptions.items.forEach(::addPurchaseButton)

            val hasMore = payments.subscriptions.totalCount > payments.subscriptions.items.size

            if (hasMore) {
                addButton(R.string.view_more, ::showActiveSubscriptions)
            }
        }

        if (payments.purchases.totalCount > 0) {
            addSection(R.string.one_time_purchases)

            payments.purchases.items.forEach(::addPurchaseButton)

            val hasMore = payments.purchases.totalCount > payments.purchases.items.size

            if (hasMore) {
                addButton(R.string.view_more, ::showOneTimePurchases)
            }
        }

        if (payments.free.totalCount > 0) {
            addSection(R.string.free)

            payments.free.items.forEach(::addPurchaseButton)

            val hasMore = payments.free.totalCount > payments.free.items.size

            if (hasMore) {
                addButton(R.string.view_more, ::showFreePurchases)
            }
        }

        // The spacer and renderAndPopulate come after every section so the finished body is
        // rendered once.
        addSpacer()

        renderAndPopulate()
    }

    /**
     * Has the button-callback signature so it can be passed as a reference to addButton; each show
     * method opens the list in one mode.
     */
    private fun showUpcomingCharges(source: SettingsButtonModel) {
        val fragment = SettingsPurchasesListFragment.forUpcomingCharges()
        FragmentNavigator.showFragment(fragment)
    }

    private fun showActiveSubscriptions(source: SettingsButtonModel) {
        val fragment = SettingsPurchasesListFragment.forActiveSubscriptions()
        FragmentNavigator.showFragment(fragment)
    }

    private fun showOneTimePurchases(source: SettingsButtonModel) {
        val fragment = SettingsPurchasesListFragment.forOneTimePurchases()
        FragmentNavigator.showFragment(fragment)
    }

    private fun showFreePurchases(source: SettingsButtonModel) {
        val fragment = SettingsPurchasesListFragment.forFreePurchases()
        FragmentNavigator.showFragment(fragment)
    }

    private fun addSubscriptionButton(subscription: SubscriptionData) {
        // Only past-due subscriptions get a badge.
        val badge = if (subscription.isPastDue) BadgeModel.createSettingsPastDueBadge() else null

        val button = addButton(
            title = PaymentUtils.getSubscriptionSettingsTitle(subscription),
            badge = badge
        ) {
            openSubscriptionPlan(subscription, it)
        }

        // The two-line label is set after the button is created, then markDirty is called so the
        // change is picked up.
        button.model.labelMaxLines = 2
        button.model.markDirty()
    }

    private fun openSubscriptionPlan(subscription: SubscriptionData, source: SettingsButtonModel) {
        // The button stays busy until the launchPlanInfo callback calls
        // onSubscriptionPlanLaunched.
        source.markBusy()

        PaymentController.launchPlanInfo(subscription.bundleId) { onSubscriptionPlanLaunched(source) }
    }

    private fun onSubscriptionPlanLaunched(source: SettingsButtonModel) {
        source.markIdle()
    }

    private fun addPurchaseButton(purchase: PurchasedBundleTinyData) {
        val avatars = purchase.avatarUrls

        // External purchases show the current community's avatar first, before the purchase's own
        // avatars.
        if (purchase.external) {
            avatars.add(0, Community.current().avatarUrl)
        }

        val badge = if (purchase.isPastDue) BadgeModel.createSettingsPastDueBadge() else null

        val button = addButton(
            title = purchase.name,
            avatarSourceUris = avatars,
            badge = badge
        ) {
            openPurchasePlan(purchase, it)
        }

        button.model.labelMaxLines = 2
        button.model.markDirty()
    }

    private fun openPurchasePlan(bundle: PurchasedBundleTinyData, source: SettingsButtonModel) {
        source.markBusy()

        // Purchases are looked up by id, whereas subscriptions use bundleId.
        PaymentController.launchPlanInfo(bundle.id) { onPurchasePlanLaunched(source) }
    }

    private fun onPurchasePlanLaunched(source: SettingsButtonModel) {
        source.markIdle()
    }
}
