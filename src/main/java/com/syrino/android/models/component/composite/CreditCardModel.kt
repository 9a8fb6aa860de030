/*
 * Keeps the card's own fields as plain strings on the model and decides from them and the billing
 * address whether the form is complete. The form reports through the two signal methods. Both
 * signal methods pass their value to the matching listener through MNCallback.safeInvoke.
 */
package com.syrino.android.models.component.composite

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.BillingAddress
import com.syrino.android.models.json.data.finance.BillingCountryData
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * The card form's values. Postal code, tax id and country belong to the billing address, which
 * validation reads; the form writes them through here.
 */
class CreditCardModel : BaseComponentModel<CreditCardModel>()
{
    var name = ""
    var cardNumber = ""
    var cardCvc = ""
    var cardExpiration = ""
    var billingAddress = BillingAddress()
    var countriesList: List<BillingCountryData> = emptyList()
    var collectTaxInformation = false
    // Editing a saved card changes only its expiration and address.
    var isForCardEdit = false
    var style = 0

    var formSubmitListener: MNConsumer<CreditCardModel>? = null
    var formCompletionListener: MNConsumer<Boolean>? = null

    var postalCode: String
        get() = billingAddress.zipCode
        set(value)
        {
            billingAddress.zipCode = value
        }

    var taxExemptionId: String
        get() = billingAddress.taxId
        set(value)
        {
            billingAddress.taxId = value
        }

    var country: BillingCountryData? = null
        set(value)
        {
            field = value
            if (value != null) billingAddress.country = value
        }

    /**
     * Clears the card strings and, through the delegating properties, the address's zip code and
     * tax id; country, isForCardEdit and collectTaxInformation stay as they are.
     */
    fun clearAll()
    {
        name = ""
        cardNumber = ""
        cardCvc = ""
        cardExpiration = ""
        postalCode = ""
        taxExemptionId = ""
    }

    fun areAllMandatoryFieldsCompleted(): Boolean
    {
        // Worked case: with isForCardEdit true, a non-blank expiration and collectTaxInformation
        // false, the result is true even when name, number and CVC are empty; turning tax
        // collection on also requires a non-blank zip code and country code on billingAddress.
        val cardComplete = isForCardEdit || (name.isNotBlank() && cardNumber.isNotBlank() && cardCvc.isNotBlank())
        val taxComplete = !collectTaxInformation || (billingAddress.zipCode.isNotBlank() && billingAddress.countryCode.isNotBlank())
        return cardComplete && cardExpiration.isNotBlank() && taxComplete
    }

    fun signalFormSubmit()
    {
        MNCallback.safeInvoke(formSubmitListener, this)
    }

    fun signalFormCompleted(completed: Boolean)
    {
        MNCallback.safeInvoke(formCompletionListener, completed)
    }
}
