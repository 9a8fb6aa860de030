package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One occurrence of an event, with the RSVP counts and the signed-in user's response for it.
 */
class EventInstanceData : Serializable
{
    @JvmField var index: String = ""
    @SerializedName("event_id") @JvmField var eventId: Long = 0
    @SerializedName("start_at") @JvmField var startAt: String = ""
    @SerializedName("end_at") @JvmField var endAt: String = ""
    @SerializedName("yes_count") @JvmField var yesCount: Int = 0
    @SerializedName("maybe_count") @JvmField var maybeCount: Int = 0
    @SerializedName("no_count") @JvmField var noCount: Int = 0
    @JvmField var rsvp: String = ""
    @JvmField var event: EventData? = null
}
