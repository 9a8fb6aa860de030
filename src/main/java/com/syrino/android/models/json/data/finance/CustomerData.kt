/*
 * Holds the billing customer that Gson fills from JSON, with snake_case keys mapped to the
 * address, zip code and tax exemption fields. The card and the country stay null when their
 * objects are absent.
 */
package com.syrino.android.models.json.data.finance

import com.google.gson.annotations.SerializedName
import com.syrino.android.models.data.Card
import java.io.Serializable

/**
 * The billing customer saved for the signed-in user: the card on file and the billing address.
 */
class CustomerData : Serializable
{
    @JvmField var id: String = ""
    @JvmField var card: Card? = null
    @SerializedName("address_line1") @JvmField var addressLine1: String = ""
    @SerializedName("address_line2") @JvmField var addressLine2: String = ""
    @JvmField var city: String = ""
    @JvmField var state: String = ""
    @SerializedName("zip_code") @JvmField var zipCode: String = ""
    @JvmField var country: BillingCountryData? = null
    @SerializedName("tax_exemption_id") @JvmField var taxExemptionId: String = ""

    // False while card is still null, its default.
    val hasCard: Boolean
        get() = card != null

    // An empty id, the default when the JSON has none, is what marks the customer as empty.
    fun isEmpty(): Boolean = id.isEmpty()
}
