package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName

/**
 * An event post: the post plus its instances and the RSVP counts of the current instance.
 */
class EventData : PostData()
{
    @JvmField var instances: MutableList<EventInstanceData> = mutableListOf()
    @SerializedName("current_instance_index") @JvmField var currentInstanceIndex: Int = 0
    @SerializedName("is_recurring") @JvmField var isRecurring: Boolean = false
    @SerializedName("is_online") @JvmField var isOnline: Boolean = false
    @SerializedName("event_link") @JvmField var eventLink: String = ""
    @SerializedName("has_pass") @JvmField var hasPass: Boolean = false

    companion object
    {
        /**
         * An event that holds just the given instance, as the events lists return it.
         */
        @JvmStatic
        fun createFromInstance(instance: EventInstanceData): EventData =
            (instance.event?.clone() as? EventData ?: EventData()).also {
                it.instances = mutableListOf(instance)
                it.currentInstanceIndex = 0
                if (it.id == 0L) it.id = instance.eventId
            }
    }
}
