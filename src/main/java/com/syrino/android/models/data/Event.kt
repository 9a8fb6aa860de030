/*
 * Wraps an event's data and derives what its screens show: the current instance's times and
 * answers, where it takes place in person or online, its header, its RSVP counts and a badge code.
 * The fetch and RSVP methods call NetworkPresenter and, on success, swap in the returned event,
 * instance or pass before invoking the caller's callback. Time checks are recomputed on every read
 * from the server clock held by TimeKeeper, in the event's own zone, so hasStarted, isLive and the
 * badge change as time passes without a refetch.
 */
package com.syrino.android.models.data

import android.content.Intent
import android.provider.CalendarContract
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.parseAsISO8601
import com.syrino.android.models.constants.RsvpResponse
import com.syrino.android.models.json.data.EventData
import com.syrino.android.models.json.data.EventInstanceData
import com.syrino.android.models.json.data.EventPassData
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.models.json.data.webui.JSVideoSourceData
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.time.TimeKeeper
import com.syrino.android.presenters.utils.SubscriptionHandler
import java.io.Serializable
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * An event: when and where it takes place, its current instance with the signed-in user's answer,
 * and the RSVP, instance and pass actions.
 */
class Event(data: EventData) : Serializable
{
    // Replaced whole by fetchInstance and fetchAdjacentInstance; every getter reads through it, so
    // one fetch updates them all.
    var data: EventData = data
        private set
    // Holds a default EventPassData until fetchEventPass succeeds; hasEventPass tells a fetched
    // pass by its nonzero eventId.
    var eventPass: EventPassData = EventPassData()
        private set

    val id: Long
        get() = data.id
    val type: String
        get() = data.eventType
    val creator: MemberData
        get() = data.creator
    // The first tag passing isOwnableSpaceType, in tag order, else the Tag made by Tag.create.
    val spaceTag: Tag
        get() = data.tags.map { Tag(it) }.firstOrNull { it.isOwnableSpaceType } ?: Tag.create()

    //region Instances
    val isRecurring: Boolean
        get() = data.isRecurring
    // Index, times, response and counts all read from this instance, so replacing it moves each of
    // them to another occurrence.
    val currentInstance: EventInstanceData
        get() = data.currentInstance
    val instanceIndex: String
        get() = currentInstance.index
    val upcomingInstances: List<EventInstanceData>
        get() = data.upcomingInstances
    val hasPreviousInstance: Boolean
        get() = data.hasPreviousInstance
    val hasNextInstance: Boolean
        get() = data.hasNextInstance
    val recurrenceRuleText: String
        get() = data.recurrenceRuleText

    fun setCurrentInstance(instance: EventInstanceData)
    {
        data.currentInstance = instance
    }

    /** Replaces the event's data with the one fetched for the given instance. */
    fun fetchInstance(handler: SubscriptionHandler, index: String, onSuccess: MNAction?, onError: MNConsumer<CommandError>?)
    {
        // The whole event data is replaced with the server's copy for that index, not only the
        // current instance.
        NetworkPresenter.getEventInstance(handler, id, index,
            {
                data = it
                MNCallback.safeInvoke(onSuccess)
            },
            { MNCallback.safeInvoke(onError, it) })
    }

    fun fetchPreviousInstance(handler: SubscriptionHandler, onSuccess: MNAction?, onError: MNConsumer<CommandError>?) =
        fetchAdjacentInstance(handler, "previous", onSuccess, onError)

    fun fetchNextInstance(handler: SubscriptionHandler, onSuccess: MNAction?, onError: MNConsumer<CommandError>?) =
        fetchAdjacentInstance(handler, "next", onSuccess, onError)

    private fun fetchAdjacentInstance(handler: SubscriptionHandler, direction: String, onSuccess: MNAction?, onError: MNConsumer<CommandError>?)
    {
        // The request starts from the instance current at call time and the result replaces data,
        // so a second call starts from the instance the first one brought.
        NetworkPresenter.getAdjacentEventInstance(handler, id, instanceIndex, direction,
            {
                data = it
                MNCallback.safeInvoke(onSuccess)
            },
            { MNCallback.safeInvoke(onError, it) })
    }
    //endregion

    //region Time
    val zoneIdForDisplay: ZoneId
        get() = if (data.timeZone.isBlank()) ZoneId.systemDefault()
                else runCatching { ZoneId.of(data.timeZone) }.getOrDefault(ZoneId.systemDefault())
    // Parsed in zoneIdForDisplay, which is the event's timeZone or, when that is blank or not a
    // valid zone id, the device's default zone.
    val eventStart: ZonedDateTime
        get() = currentInstance.startsAt.parseAsISO8601(zoneIdForDisplay)
    val eventEnd: ZonedDateTime
        get() = currentInstance.endsAt.parseAsISO8601(zoneIdForDisplay)
    // Dates are compared in the display zone: an event from 23:00 to 01:00 the next day there
    // gives false.
    val isSingleDay: Boolean
        get() = eventStart.toLocalDate() == eventEnd.toLocalDate()

    // Server time from TimeKeeper rather than the device clock, placed in the same zone as the
    // start and end.
    private val now: ZonedDateTime
        get() = Instant.ofEpochMilli(TimeKeeper.getInstance().serverTimeMillis).atZone(zoneIdForDisplay)

    // At the exact start instant the event counts as started; at the exact end instant isAfter is
    // false, so it has not ended and isLive is still true.
    fun hasStarted(): Boolean = !now.isBefore(eventStart)

    fun hasEnded(): Boolean = now.isAfter(eventEnd)

    val isLive: Boolean
        get() = hasStarted() && !hasEnded()
    //endregion

    //region Place: in person (local) or online (an external link, Zoom, live chat)
    val isLocalEvent: Boolean
        get() = type == "in_person"
    val isZoomType: Boolean
        get() = type.startsWith("zoom")
    val hasLocation: Boolean
        get() = data.locationName.isNotBlank() || data.locationAddress.isNotBlank()
    /** Name, address and details, the ones that are set. */
    val eventLocationData: List<String>
        get() = listOf(data.locationName, data.locationAddress, data.locationDetails).filter { it.isNotBlank() }
    // The set parts joined with a comma; a name alone gives just the name, and neither gives an
    // empty string.
    val fullLocation: String
        get() = listOf(data.locationName, data.locationAddress).filter { it.isNotBlank() }.joinToString(", ")
    // Prefers the address alone; without one it falls to fullLocation, which is then the name or
    // empty.
    val googleMapAddress: String
        get() = data.locationAddress.ifBlank { fullLocation }
    // True with a link, for any Zoom type, or when the data flags an event pass, even with no link
    // text.
    val hasExternalEventLink: Boolean
        get() = data.externalLink.isNotBlank() || isZoomType || data.hasEventPass
    val hasExternalEventCustomType: Boolean
        get() = data.externalLinkIcon.isNotBlank()
    val externalEventLinkIcon: String
        get() = data.externalLinkIcon
    val fallbackExternalEventIcon: Int
        get() = R.drawable.event_link_24
    val shouldPaintExternalEventTypeIcon: Boolean
        get() = !hasExternalEventCustomType
    // A blank name falls to the singular Zoom subtype label, whatever the event type.
    val externalEventLinkName: String
        get() = data.externalLinkName.ifBlank { getZoomSubtype() }
    val externalEventLinkSubtitle: String
        get() = data.externalLink
    // Reads the fetched pass, unlike the data.hasEventPass flag used by hasExternalEventLink.
    val hasEventPass: Boolean
        get() = eventPass.eventId != 0L

    /** "Zoom Meeting" or "Zoom Webinar", plural for recurring events. */
    fun getZoomSubtype(plural: Boolean = false): String = when
    {
        // Only the subtype webinar picks the webinar strings; any other value, blank included,
        // gives the meeting ones.
        data.zoomSubtype == "webinar" -> if (plural) R.string.data_zoom_webinars.getString() else R.string.data_zoom_webinar.getString()
        else                          -> if (plural) R.string.data_zoom_meetings.getString() else R.string.data_zoom_meeting.getString()
    }

    fun fetchEventPass(handler: SubscriptionHandler, onSuccess: MNConsumer<EventPassData>?, onError: MNConsumer<CommandError>?)
    {
        // Fetched for the current instance's index; the pass is stored before onSuccess receives
        // it.
        NetworkPresenter.getEventPass(handler, id, instanceIndex,
            {
                eventPass = it
                MNCallback.safeInvoke(onSuccess, it)
            },
            { MNCallback.safeInvoke(onError, it) })
    }
    //endregion

    //region Header
    val headerImageUrl: String
        get() = data.headerImageUrl
    val videoHeader: JSVideoSourceData
        get() = data.headerVideo
    val hasVideoHeader: Boolean
        get() = !data.headerVideo.isEmpty
    val hasHeader: Boolean
        get() = headerImageUrl.isNotBlank() || hasVideoHeader
    //endregion

    //region RSVP
    val rsvpEnabled: Boolean
        get() = data.rsvpEnabled
    val creatorOnlyRsvp: Boolean
        get() = data.creatorOnlyRsvp
    val isRestricted: Boolean
        get() = data.isRestricted
    val response: String
        get() = currentInstance.response
    val isRsvpYes: Boolean
        get() = response == RsvpResponse.YES
    val yesCount: Int
        get() = currentInstance.yesCount
    val maybeCount: Int
        get() = currentInstance.maybeCount
    val noCount: Int
        get() = currentInstance.noCount
    // The sum of the three answers for the current instance only.
    val totalRsvpCount: Int
        get() = yesCount + maybeCount + noCount
    /** Anyone may answer an open event that has not ended, unless only its creator may. */
    val canUserRsvp: Boolean
        get() = rsvpEnabled && !hasEnded() && (!creatorOnlyRsvp || User.current().isSelf(creator))

    // The NONE constant and a blank string both count as no answer.
    fun hasUserRsvp(): Boolean = response != RsvpResponse.NONE && response.isNotBlank()

    fun hasAnyRsvp(): Boolean = totalRsvpCount > 0

    /** Sends the answer for the current instance; the event then shows the new counts. */
    fun handleRsvpClick(handler: SubscriptionHandler, response: String, onSuccess: MNAction?, onError: MNConsumer<CommandError>?)
    {
        // Only currentInstance is replaced with the returned instance, so the response and counts
        // change while the rest of the event stays as fetched.
        NetworkPresenter.rsvpEvent(handler, id, instanceIndex, response,
            {
                setCurrentInstance(it)
                MNCallback.safeInvoke(onSuccess)
            },
            { MNCallback.safeInvoke(onError, it) })
    }
    //endregion

    //region Badge: 10 live now, 20 going, 30 ended, 0 none
    val eventBadgeType: Int
        get() = when
        {
            // Order decides: an ended event is also started, so ended is checked first, and a live
            // event outranks the user's yes; an ended event the user said yes to gets 30.
            hasEnded()                -> 30
            hasStarted()              -> 10
            isRsvpYes                 -> 20
            else                      -> 0
        }

    fun getEventBadge(): BadgeModel = BadgeModel.createEventBadge(eventBadgeType)
    //endregion

    /** Opens the device calendar with the event filled in. */
    fun addToCalendar()
    {
        // The location falls back to the external link when neither name nor address is set; begin
        // and end go as epoch milliseconds of the displayed times.
        val intent = Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, data.title)
            .putExtra(CalendarContract.Events.EVENT_LOCATION, fullLocation.ifBlank { data.externalLink })
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventStart.toInstant().toEpochMilli())
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventEnd.toInstant().toEpochMilli())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Started from the application context rather than an activity, which is why the intent
        // carries FLAG_ACTIVITY_NEW_TASK, as Android requires in that case.
        MBApplication.getContext().startActivity(intent)
    }
}
