package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * What lets the signed-in user into an online event: its link, or its meeting id and password.
 */
class EventPassData : Serializable
{
    @SerializedName("event_id") @JvmField var eventId: Long = 0
    @SerializedName("external_event_link") @JvmField var externalEventLink: String = ""
    @SerializedName("external_event_id") @JvmField var externalEventId: String = ""
    @SerializedName("external_event_password") @JvmField var externalEventPassword: String = ""
}
