package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The signed-in user's pass for an event.
 */
class EventPassData : Serializable
{
    @SerializedName("event_id") @JvmField var eventId: Long = 0
    @SerializedName("pass_url") @JvmField var passUrl: String = ""
}
