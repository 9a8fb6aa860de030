/*
 * Computes the price section's texts and writes them into the composite's model. The texts come
 * from the selected plan, which starts as the payload's plan, and from the last fetched tax. The
 * driver also routes the composite's confirm and switch taps. The setters only store values;
 * populate, called directly or from fetchTaxIfNeeded, is what brings them to the screen. Switching
 * plans resets the tax to zero until the next fetch.
 */
package com.syrino.android.views.component.composite

import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.data.BillingAddress
import com.syrino.android.models.data.PriceBreakdownPayload
import com.syrino.android.models.json.data.finance.PlanData
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.views.navigation.FragmentNavigator
import java.text.NumberFormat
import java.util.Currency

/**
 * Works out the price section from the bundle and plan: the plan's price, its free trial, the tax
 * for the billing address and the total, and switches between the bundle's plans when allowed.
 * Confirm is offered only once payment and billing data are valid.
 */
class PriceBreakdownDriver(
    private val composite: PriceBreakdownComposite,
    private val payload: PriceBreakdownPayload,
    private val allowPlanToggle: Boolean,
    @Suppress("unused") private val contrastStyle: Int
)
{
    private var selectedPlan: PlanData = payload.plan
    private var billingAddress: BillingAddress = BillingAddress.empty()
    private var taxCents = 0L
    private var hasValidPaymentAndBillingData = false
    private var confirmListener: MNConsumer<PlanData>? = null
    private var toggleListener: MNConsumer<PlanData>? = null

    init
    {
        // The confirm handler reads selectedPlan when tapped, so it reports the plan chosen after
        // any switch.
        composite.setOnConfirmClickListener { MNCallback.safeInvoke(confirmListener, selectedPlan) }
        composite.setOnToggleClickListener { onToggleClicked() }
    }

    fun setOnConfirmClickListener(listener: MNConsumer<PlanData>): PriceBreakdownDriver = apply { confirmListener = listener }

    fun setOnToggleListener(listener: MNConsumer<PlanData>): PriceBreakdownDriver = apply { toggleListener = listener }

    fun setHasValidPaymentAndBillingData(valid: Boolean): PriceBreakdownDriver = apply { hasValidPaymentAndBillingData = valid }

    fun updateBillingInfo(address: BillingAddress): PriceBreakdownDriver = apply { billingAddress = address }

    fun toggleBusy(busy: Boolean)
    {
        composite.model.isConfirmBusy = busy
        composite.model.markDirty()
    }

    /**
     * Asks the server for the tax on the selected plan at the billing address; the answer tells
     * whether the tax id was accepted.
     */
    fun fetchTaxIfNeeded(onResult: MNConsumer<Boolean>)
    {
        // A free plan returns at once, without repopulating and without calling onResult at all.
        if (selectedPlan.isFree()) return
        NetworkPresenter.getTaxAmount(
            FragmentNavigator.getCurrentFragment(),
            selectedPlan.id,
            billingAddress.countryCode,
            billingAddress.zipCode,
            billingAddress.taxId,
            {
                taxCents = it
                populate(true)
                MNCallback.safeInvoke(onResult, true)
            },
            {
                // On failure the tax is zeroed so the total shows the bare price, and onResult
                // gets false.
                taxCents = 0L
                populate(true)
                MNCallback.safeInvoke(onResult, false)
            })
    }

    fun populate(rerender: Boolean)
    {
        val plan = selectedPlan
        composite.model.apply {
            planText = if (plan.isInterval)
                getStringTemplate(R.string.plan_price_interval_template, plan.name, formatPrice(plan.amountCents, plan.currency), plan.intervalText)
            else
                getStringTemplate(R.string.plan_price_template, plan.name, formatPrice(plan.amountCents, plan.currency))
            trialText = if (plan.hasFreeTrial()) getStringTemplate(R.string.free_trial_days_template, plan.trialDays) else ""
            // A zero tax leaves taxText empty, which the composite hides. The total adds tax to
            // price: 999 + 80 cents is formatted as 10.79 in the plan's currency.
            taxText = if (taxCents > 0) getStringTemplate(R.string.tax_template, formatPrice(taxCents, plan.currency)) else ""
            totalText = getStringTemplate(R.string.total_template, formatPrice(plan.amountCents + taxCents, plan.currency))
            toggleText = otherPlan()?.let { getStringTemplate(R.string.switch_to_plan_template, it.name) } ?: ""
            confirmText = getString(if (plan.isFree()) R.string.confirm else R.string.confirm_purchase)
            isConfirmEnabled = hasValidPaymentAndBillingData
        }
        if (rerender) composite.renderAndPopulate() else composite.model.markDirty()
    }

    /**
     * With toggling allowed, this is the bundle's first plan whose id differs from the selected
     * one. A bundle with no such plan yields null, which hides the switch line and makes a tap do
     * nothing.
     */
    private fun otherPlan(): PlanData? =
        if (allowPlanToggle) payload.bundle.plans.firstOrNull { it.id != selectedPlan.id } else null

    private fun onToggleClicked()
    {
        val plan = otherPlan() ?: return
        selectedPlan = plan
        // The old plan's tax no longer applies, so it is cleared before the listener runs and
        // before the repopulate; a new fetchTaxIfNeeded is needed to show the new plan's tax.
        taxCents = 0L
        MNCallback.safeInvoke(toggleListener, plan)
        populate(true)
    }

    /**
     * Cents are divided by 100 and formatted for the default locale, in the upper-cased currency
     * code; a code Currency.getInstance does not know makes it throw.
     */
    private fun formatPrice(cents: Long, currency: String): String =
        NumberFormat.getCurrencyInstance().apply { this.currency = Currency.getInstance(currency.uppercase()) }
            .format(cents / 100.0)
}
