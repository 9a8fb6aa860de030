package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A short-lived token that web pages use to act as the signed-in user.
 */
class MobileAccessToken : Serializable
{
    @SerializedName("token") @JvmField var tokenString: String = ""

    fun isEmpty(): Boolean = tokenString.isBlank()
}
