/*
 * Holds the referral link that the server returns under the referral_link key.
 */
package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ReferralLinkData : Serializable
{
    @SerializedName("referral_link") @JvmField var referralLink: String = ""
}
