package com.syrino.android.models.data

import com.syrino.android.models.json.data.finance.BillingCountryData
import com.syrino.android.models.json.data.finance.CustomerData
import java.io.Serializable

/**
 * A billing address. Full when every required line is there; partial when only the country and
 * postal code are (what card payments need at least).
 */
class BillingAddress : Serializable
{
    var addressLinePrimary: String = ""
    var addressLineSecondary: String = ""
    var city: String = ""
    var state: String = ""
    var zipCode: String = ""
    var country: BillingCountryData? = null
    var taxId: String = ""

    val countryCode: String
        get() = country?.countryCode ?: ""

    val countryHasTaxExemption: Boolean
        get() = country?.hasTaxExemption ?: false

    val isFull: Boolean
        get() = addressLinePrimary.isNotBlank() && city.isNotBlank() && zipCode.isNotBlank() && countryCode.isNotBlank()

    val isPartial: Boolean
        get() = !isFull && zipCode.isNotBlank() && countryCode.isNotBlank()

    /** The address on one line, as the saved-address checkbox shows it. */
    fun toDisplayString(): String =
        listOf(addressLinePrimary, addressLineSecondary, city, state, zipCode, country?.countryName ?: "")
            .filter { it.isNotBlank() }.joinToString(", ")

    companion object
    {
        @JvmStatic
        fun empty(): BillingAddress = BillingAddress()

        @JvmStatic
        fun createFromCustomer(customer: CustomerData): BillingAddress = BillingAddress().also {
            it.addressLinePrimary = customer.addressLine1
            it.addressLineSecondary = customer.addressLine2
            it.city = customer.city
            it.state = customer.state
            it.zipCode = customer.zipCode
            it.country = customer.country
            it.taxId = customer.taxExemptionId
        }
    }
}
