package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One occurrence of an event, with its RSVP counts and the signed-in user's response ("yes",
 * "maybe", "no", or "none").
 */
class EventInstanceData : Serializable
{
    @JvmField var index: String = ""
    @SerializedName("event_id") @JvmField var eventId: Long = 0
    @SerializedName("starts_at") @JvmField var startsAt: String = ""
    @SerializedName("ends_at") @JvmField var endsAt: String = ""
    @SerializedName("yes_count") @JvmField var yesCount: Int = 0
    @SerializedName("maybe_count") @JvmField var maybeCount: Int = 0
    @SerializedName("no_count") @JvmField var noCount: Int = 0
    @JvmField var response: String = "none"
    // The event the instance belongs to, when a list of instances carries it.
    @JvmField var event: EventData? = null
}
