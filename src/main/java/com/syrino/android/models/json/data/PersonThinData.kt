package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The few fields that name and picture a person.
 */
open class PersonThinData : Serializable
{
    @JvmField var id: Long = 0
    @JvmField var name: String = ""
    @SerializedName("avatar_url") @JvmField var avatarUrl: String = ""
}
