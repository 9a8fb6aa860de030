package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The state of the signed-in user's request to join a space.
 */
class SpaceRequestData : Serializable
{
    @SerializedName("space_id") @JvmField var spaceId: Long = 0
    @JvmField var status: String = ""
}
