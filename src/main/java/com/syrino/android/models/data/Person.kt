/*
 * Wraps a member's data for the profile screen and exposes its fields as read-only properties.
 * Most of them read straight through to the current data, so they change when that data is
 * replaced. fetchAllSupplementalData swaps in the server's full member, then loads the member's
 * events, and calls back only once both requests are done. The create and empty factories are the
 * only ways to build one.
 */
package com.syrino.android.models.data

import android.graphics.Bitmap
import com.syrino.android.models.json.data.EventInstanceData
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.SubscriptionHandler
import java.io.Serializable

/**
 * A member as a profile shows them: the member's data plus what the profile fetches beside it
 * (their upcoming events).
 */
class Person private constructor(private var data: MemberData) : Serializable
{
    // Empty until the second request in fetchAllSupplementalData succeeds; only that method sets
    // it.
    var eventsList: List<EventInstanceData> = emptyList()
        private set
    // Transient, so it is not serialized and is null after the object is restored;
    // hasBackgroundBitmap then reports false.
    @Transient var backgroundImage: Bitmap? = null

    val id: Long
        get() = data.id
    // Compared by id against whichever user is current at the time of the call.
    val isCurrentUser: Boolean
        get() = User.current().isSelf(data)
    val firstName: String
        get() = data.firstName
    // Joins and trims both names, so "Sam" with an empty last name gives "Sam" with no trailing
    // space; when both are blank, the member's name field is used.
    val fullName: String
        get() = "${data.firstName} ${data.lastName}".trim().ifEmpty { data.name }
    val avatarUrl: String
        get() = data.avatarUrl
    val badge: String
        get() = data.badge
    val isAmbassador: Boolean
        get() = data.isAmbassador
    val miniBio: String
        get() = data.miniBio
    val introduction: String
        get() = data.introductionText
    val location: String
        get() = data.location
    val isLocationGuessed: Boolean
        get() = data.locationIsGuessed
    val segmentTitle: String
        get() = data.segment.name
    val segmentSpace: SpaceInfo
        get() = SpaceInfo(data.segment)
    val followers: Int
        get() = data.followersCount
    val following: Int
        get() = data.followingCount
    val personalLinksList: List<String>
        get() = data.personalLinks
    val circleList: List<SpaceInfo>
        get() = data.circles.map { SpaceInfo(it) }
    val courseList: List<SpaceInfo>
        get() = data.courses.map { SpaceInfo(it) }
    val topicsList: List<SpaceInfo>
        get() = data.topics.map { SpaceInfo(it) }

    // A segment id of 0 means no segment was chosen.
    fun hasCustomizedSegment(): Boolean = data.segment.id != 0L

    fun hasBackgroundBitmap(): Boolean = backgroundImage != null

    /**
     * Fetches the member's full profile, then their events; the profile waits for both.
     */
    fun fetchAllSupplementalData(handler: SubscriptionHandler, onSuccess: MNAction?, onError: MNConsumer<CommandError>?)
    {
        // The member is replaced before the events are asked for, so if the events request fails
        // the profile keeps the new data with the old events list, and onError is called.
        NetworkPresenter.getMember(handler, id,
            { member ->
                data = member
                NetworkPresenter.getMemberEventInstances(handler, Community.current().id, id, null, 3,
                    {
                        eventsList = it.items
                        MNCallback.safeInvoke(onSuccess)
                    },
                    { MNCallback.safeInvoke(onError, it) })
            },
            { MNCallback.safeInvoke(onError, it) })
    }

    companion object
    {
        @JvmStatic
        fun create(member: MemberData): Person = Person(member)

        @JvmStatic
        fun empty(): Person = Person(MemberData())
    }
}
