package com.syrino.android.models.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A payment card: the saved one as the billing customer shows it, or a new one entered for a
 * purchase (then with its token from the card form).
 */
class Card : Serializable
{
    @JvmField var brand: String = ""
    @JvmField var last4: String = ""
    @SerializedName("exp_month") @JvmField var expMonth: Int = 0
    @SerializedName("exp_year") @JvmField var expYear: Int = 0
    @JvmField var token: String = ""
}
