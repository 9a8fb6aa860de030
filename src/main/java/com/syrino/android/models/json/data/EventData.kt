/*
 * Extends the post model with event fields that Gson fills from snake_case keys. When a payload
 * leaves a key out, its field keeps the empty value given here. createFromInstance turns one
 * EventInstanceData from an events list into a full EventData. It clones the event carried by the
 * instance, or starts from a blank EventData when there is none, and then makes that instance the
 * current one.
 */
package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import com.syrino.android.models.json.data.webui.JSVideoSourceData

/**
 * An event post: the post plus where and how it takes place, who may answer, and its instances
 * (one for a single event; the current and upcoming ones for a recurring event).
 */
class EventData : PostData()
{
    @SerializedName("event_type") @JvmField var eventType: String = ""
    @SerializedName("zoom_subtype") @JvmField var zoomSubtype: String = ""
    @SerializedName("time_zone") @JvmField var timeZone: String = ""
    @SerializedName("location_name") @JvmField var locationName: String = ""
    @SerializedName("location_address") @JvmField var locationAddress: String = ""
    @SerializedName("location_details") @JvmField var locationDetails: String = ""
    @SerializedName("external_link") @JvmField var externalLink: String = ""
    @SerializedName("external_link_name") @JvmField var externalLinkName: String = ""
    @SerializedName("external_link_icon") @JvmField var externalLinkIcon: String = ""
    /**
     * Defaults to true, so a payload without rsvp_enabled leaves answering open, while the other
     * flags here default to false.
     */
    @SerializedName("rsvp_enabled") @JvmField var rsvpEnabled: Boolean = true
    @SerializedName("creator_only_rsvp") @JvmField var creatorOnlyRsvp: Boolean = false
    @SerializedName("is_restricted") @JvmField var isRestricted: Boolean = false
    @SerializedName("has_event_pass") @JvmField var hasEventPass: Boolean = false
    @SerializedName("header_image_url") @JvmField var headerImageUrl: String = ""
    @SerializedName("header_video") @JvmField var headerVideo: JSVideoSourceData = JSVideoSourceData()
    @SerializedName("recurrence_rule_text") @JvmField var recurrenceRuleText: String = ""
    @SerializedName("is_recurring") @JvmField var isRecurring: Boolean = false
    @SerializedName("current_instance") @JvmField var currentInstance: EventInstanceData = EventInstanceData()
    @SerializedName("upcoming_instances") @JvmField var upcomingInstances: List<EventInstanceData> = emptyList()
    @SerializedName("has_previous_instance") @JvmField var hasPreviousInstance: Boolean = false
    @SerializedName("has_next_instance") @JvmField var hasNextInstance: Boolean = false

    companion object
    {
        /**
         * The event of the given instance, showing that instance, as the events lists return
         * them.
         */
        @JvmStatic
        fun createFromInstance(instance: EventInstanceData): EventData =
            (instance.event?.clone() as? EventData ?: EventData()).also {
                // The clone is shallow, so the result shares its lists and nested objects with
                // instance.event, and only the fields set in this block differ.
                it.currentInstance = instance
                // A blank EventData has id 0 and takes the instance's eventId, while a cloned
                // event keeps its own id unless that id is 0. Example: an instance with eventId 42
                // and no event gives an EventData with id 42 and that instance as currentInstance.
                if (it.id == 0L) it.id = instance.eventId
            }
    }
}
