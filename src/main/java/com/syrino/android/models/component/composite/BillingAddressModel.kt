/*
 * Holds the billing address form's state on the base component model. The five text properties
 * keep no value of their own and only read and write billingAddress. Country keeps its own copy
 * and also pushes each non-null choice into the address. Submit and completion go out through the
 * two listener fields.
 */
package com.syrino.android.models.component.composite

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.BillingAddress
import com.syrino.android.models.json.data.finance.BillingCountryData
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * The address form's values. Each field writes through to the billing address, which validation
 * and completion read.
 */
class BillingAddressModel : BaseComponentModel<BillingAddressModel>()
{
    /**
     * Replacing this object makes the text properties read and write the new address, and a
     * country chosen earlier is not copied into it.
     */
    var billingAddress = BillingAddress()
    var countriesList: List<BillingCountryData> = emptyList()
    var style = 0

    var formSubmitListener: MNConsumer<BillingAddressModel>? = null
    var formCompletionListener: ((BillingAddressModel, Boolean) -> Unit)? = null

    var addressLine1: String
        get() = billingAddress.addressLinePrimary
        set(value)
        {
            billingAddress.addressLinePrimary = value
        }

    var addressLine2: String
        get() = billingAddress.addressLineSecondary
        set(value)
        {
            billingAddress.addressLineSecondary = value
        }

    var city: String
        get() = billingAddress.city
        set(value)
        {
            billingAddress.city = value
        }

    var state: String
        get() = billingAddress.state
        set(value)
        {
            billingAddress.state = value
        }

    var zipCode: String
        get() = billingAddress.zipCode
        set(value)
        {
            billingAddress.zipCode = value
        }

    var country: BillingCountryData? = null
        set(value)
        {
            field = value
            // A null country leaves the address's previous country in place, so clearing the
            // selection does not clear it from the address.
            if (value != null) billingAddress.country = value
        }

    /**
     * Empties the five text fields, and through them billingAddress; country, countriesList, style
     * and both listeners keep their values.
     */
    fun clearAll()
    {
        addressLine1 = ""
        addressLine2 = ""
        city = ""
        state = ""
        zipCode = ""
    }

    fun signalFormSubmit()
    {
        MNCallback.safeInvoke(formSubmitListener, this)
    }

    fun signalFormCompleted(completed: Boolean)
    {
        formCompletionListener?.invoke(this, completed)
    }
}
