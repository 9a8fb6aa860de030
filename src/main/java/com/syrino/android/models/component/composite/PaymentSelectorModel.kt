package com.syrino.android.models.component.composite

import com.syrino.android.models.component.generic.CollapsibleContainerModel
import com.syrino.android.models.data.BillingAddress
import com.syrino.android.models.data.Card
import com.syrino.android.models.json.data.finance.BillingCountryData
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * The payment section: the customer's saved card, the billing address a new card goes with, and
 * whether the card form collects tax details.
 */
class PaymentSelectorModel : CollapsibleContainerModel()
{
    var savedCard: Card? = null
    var contrastStyle = 0
    var billingAddress = BillingAddress.empty()
    var isCollectTaxInformation = false
    var countries: List<BillingCountryData> = emptyList()
        private set
    var nextButtonClickListener: MNConsumer<PaymentSelectorModel?>? = null

    fun hasSavedCard() = savedCard?.last4?.isNotBlank() == true

    fun setCountriesList(countries: List<BillingCountryData>): PaymentSelectorModel = apply { this.countries = countries }

    fun signalNextButtonClick()
    {
        MNCallback.safeInvoke(nextButtonClickListener, this)
    }
}
