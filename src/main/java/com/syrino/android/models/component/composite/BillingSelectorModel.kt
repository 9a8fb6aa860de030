/*
 * Holds the billing section's state on the collapsible container model. The saved address counts
 * as present only by its primary line. newAddress and countries change only through the chainable
 * setters. The next button passes the model itself to nextButtonClickListener.
 */
package com.syrino.android.models.component.composite

import com.syrino.android.models.component.generic.CollapsibleContainerModel
import com.syrino.android.models.data.BillingAddress
import com.syrino.android.models.json.data.finance.BillingCountryData
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * The billing section: the customer's saved address, the address typed as a new one, and the
 * countries the form offers.
 */
class BillingSelectorModel : CollapsibleContainerModel()
{
    var contrastStyle = 0
    var isRequiresFullAddress = false
    var savedAddress = BillingAddress.empty()
    var newAddress = BillingAddress.empty()
        private set
    var countries: List<BillingCountryData> = emptyList()
        private set
    var nextButtonClickListener: MNConsumer<BillingSelectorModel?>? = null

    /**
     * An address that has only a city or zip code filled in still counts as no saved address.
     */
    fun hasSavedAddress() = savedAddress.addressLinePrimary.isNotBlank()

    fun setNewAddress(address: BillingAddress): BillingSelectorModel = apply { newAddress = address }

    fun setCountriesList(countries: List<BillingCountryData>): BillingSelectorModel = apply { this.countries = countries }

    fun signalNextButtonClick()
    {
        MNCallback.safeInvoke(nextButtonClickListener, this)
    }
}
