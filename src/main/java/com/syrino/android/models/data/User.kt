/*
 * Holds one process-wide signed-in user, replaced by setCurrent, and answers questions about it
 * from the server's UserData. Profile edits do not touch that data: setters record values in a
 * changes map keyed by the field names passed to updateCurrentUser, and getters read that map
 * first, so screens show edits before they are saved. commitChanges sends the map with any new
 * images and, on success, replaces the data and clears the edits; refresh replaces the data alone.
 * Toggles for cheers, saves, follows and blocks change the local lists straight away, so views
 * agree with what was sent.
 */
package com.syrino.android.models.data

import android.graphics.Bitmap
import com.syrino.android.models.configs.SharedPrefsConfig
import com.syrino.android.models.constants.SpaceType
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.models.json.data.UserData
import com.syrino.android.models.json.data.UserPollData
import com.syrino.android.models.utils.SharedPrefUtil
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.SubscriptionHandler
import java.util.concurrent.TimeUnit

/**
 * The signed-in user: the account's data, the rules read from it (membership, payments,
 * permissions, what the user did to posts, people and topics), and the profile edits kept until
 * commitChanges sends them.
 */
class User private constructor(private var data: UserData)
{
    //region Profile edits, kept apart from data until committed
    private val changes = HashMap<String, Any>()
    /**
     * Only setNewAvatar sets it, and clearChanges resets it along with the other pending images.
     */
    var newAvatar: Bitmap? = null
        private set
    var newBackground: Bitmap? = null
    var newCannedBackground: String? = null

    /**
     * True while any field edit or new image waits for commitChanges.
     */
    val isDirty: Boolean
        get() = changes.isNotEmpty() || newAvatar != null || newBackground != null || newCannedBackground != null

    /**
     * Each editable field returns the pending value when there is one of the right type, and
     * otherwise the saved value.
     */
    var firstName: String
        get() = changes["first_name"] as? String ?: data.firstName
        set(value) = edit("first_name", value, data.firstName)
    var lastName: String
        get() = changes["last_name"] as? String ?: data.lastName
        set(value) = edit("last_name", value, data.lastName)
    var miniBio: String
        get() = changes["mini_bio"] as? String ?: data.miniBio
        set(value) = edit("mini_bio", value, data.miniBio)
    var introductionText: String
        get() = changes["introduction_text"] as? String ?: data.introductionText
        set(value) = edit("introduction_text", value, data.introductionText)
    var email: String
        get() = changes["email"] as? String ?: data.email
        set(value) = edit("email", value, data.email)
    /** A location the user sets is real, no longer the guessed one. */
    var location: String
        get() = changes["location"] as? String ?: data.location
        set(value)
        {
            // The not-guessed flag is recorded even when the value matches the saved one, so after
            // any set the user counts as dirty and as having a real location.
            edit("location", value, data.location)
            changes["location_is_guessed"] = false
        }
    /**
     * A null list is stored as an empty one, so clearing the links is compared against the saved
     * list like any other edit.
     */
    @Suppress("UNCHECKED_CAST")
    var personalLinks: ArrayList<String>?
        get() = changes["personal_links"] as? ArrayList<String> ?: data.personalLinks
        set(value) = edit("personal_links", value ?: ArrayList<String>(), data.personalLinks)

    private fun edit(key: String, value: Any, saved: Any)
    {
        // Setting a field back to its saved value drops the entry: changing a first name from A to
        // B records B, and changing it back to A removes the key, so isDirty can return to false.
        if (value == saved) changes.remove(key) else changes[key] = value
    }

    fun setNewAvatar(bitmap: Bitmap)
    {
        newAvatar = bitmap
    }

    fun hasNewAvatar(): Boolean = newAvatar != null
    fun hasNewBackground(): Boolean = newBackground != null
    /**
     * A blank string counts as no canned background, unlike the bitmaps, which count whenever they
     * are non-null.
     */
    fun hasNewCannedBackground(): Boolean = !newCannedBackground.isNullOrEmpty()

    fun clearChanges()
    {
        changes.clear()
        newAvatar = null
        newBackground = null
        newCannedBackground = null
    }

    fun saveGuessedLocation()
    {
        // Keeps the guessed location as the user's own by writing it as an edit and marking it not
        // guessed.
        changes["location"] = data.location
        changes["location_is_guessed"] = false
    }

    fun clearLocationData()
    {
        changes["location"] = ""
        changes["location_is_guessed"] = false
    }

    fun acceptMemberPrivacyPolicy()
    {
        changes["accepted_privacy_policy"] = true
    }

    fun acceptHostPrivacyPolicy()
    {
        changes["accepted_host_privacy_policy"] = true
    }

    /**
     * Sends the pending edits (and the new avatar or cover, if any); the answer replaces the user's
     * data and the edits are cleared. On failure the edits stay.
     */
    fun commitChanges(handler: SubscriptionHandler, onSuccess: MNAction?, onError: MNConsumer<CommandError>?)
    {
        // The request carries a snapshot of the map; the success path then clears all edits,
        // including any made while the request was running.
        NetworkPresenter.updateCurrentUser(handler, HashMap(changes), newAvatar, newBackground, newCannedBackground,
            {
                // Data is replaced before the map is cleared, so the getters fall back to the
                // server's answer.
                data = it
                clearChanges()
                MNCallback.safeInvoke(onSuccess)
            },
            { MNCallback.safeInvoke(onError, it) })
    }

    /** Refetches the member for a realtime event, outside any screen. */
    fun refresh(onCompleted: MNAction?, onException: MNConsumer<CommandError>?) =
        refresh(object : SubscriptionHandler {}, onCompleted, onException)

    fun refresh(handler: SubscriptionHandler, onSuccess: MNAction?, onError: MNConsumer<CommandError>?)
    {
        // Replaces only the saved data; pending edits stay and still take precedence in the
        // getters.
        NetworkPresenter.getCurrentUser(handler,
            {
                data = it
                MNCallback.safeInvoke(onSuccess)
            },
            { MNCallback.safeInvoke(onError, it) })
    }
    //endregion

    //region Account
    val id: Long
        get() = data.id
    /**
     * An id of 0 marks an invalid user, which hasCurrent relies on.
     */
    val isValid: Boolean
        get() = data.id != 0L
    val channelName: String
        get() = data.channelName
    val avatarUrl: String
        get() = data.avatarUrl
    val backgroundImageUrl: String
        get() = data.backgroundImageUrl
    val fullName: String
        get() = "$firstName $lastName".trim().ifEmpty { data.name }
    /**
     * Reads the pending title that setSegment records, so a changed segment shows before it is
     * committed.
     */
    val segmentTitle: String
        get() = changes["segment_title"] as? String ?: data.segment.name
    val lastSeenFeedIds: List<String>
        get() = data.lastSeenFeedIds
    val hasGuessedLocation: Boolean
        get() = changes["location_is_guessed"] as? Boolean ?: data.locationIsGuessed

    /**
     * setSegment stores the pending id as a Long, so the cast matches; an id of 0 means no
     * segment.
     */
    fun hasSegment(): Boolean = (changes["segment_id"] as? Long ?: data.segment.id) != 0L

    fun setSegment(segment: SpaceInfo)
    {
        edit("segment_id", segment.spaceId, data.segment.id)
        edit("segment_title", segment.spaceTitle, data.segment.name)
    }
    fun hasLocation(): Boolean = location.isNotBlank()
    fun hasRealLocation(): Boolean = hasLocation() && !hasGuessedLocation

    /**
     * A null member never matches.
     */
    fun isSelf(member: MemberData?): Boolean = member != null && member.id == id

    /**
     * Built from the saved data only, so pending edits do not appear in it.
     */
    fun buildPerson(): Person = Person.create(data)
    //endregion

    //region Membership: the server's status for the current network
    val isMember: Boolean
        get() = data.memberStatus == "member"
    val isRemoved: Boolean
        get() = data.memberStatus == "removed"
    val isBanned: Boolean
        get() = data.memberStatus == "banned"
    val needsToPay: Boolean
        get() = data.memberStatus == "needs_payment"
    val isBlacklisted: Boolean
        get() = data.memberStatus == "blacklisted"
    val isHost: Boolean
        get() = data.isHost

    /**
     * A network host counts as host of every space.
     */
    fun isHostOf(spaceId: Long): Boolean = isHost || data.hostSpaceIds.contains(spaceId)

    fun isHostOf(tag: Tag): Boolean = isHostOf(tag.id)

    /** Circles and courses are joined one by one; the network and its other spaces by membership. */
    fun isMemberOf(spaceId: Long, @SpaceType spaceType: Int): Boolean = when (spaceType)
    {
        // Hosted circles and courses count as joined even when they are missing from the
        // membership lists; topics count only when followed; the network and segments fall back to
        // the member status.
        SpaceType.CIRCLE -> data.circleIds.contains(spaceId) || data.hostSpaceIds.contains(spaceId)
        SpaceType.COURSE -> data.courseIds.contains(spaceId) || data.hostSpaceIds.contains(spaceId)
        SpaceType.TOPIC  -> data.followedTopicIds.contains(spaceId)
        else             -> isMember
    }

    fun isMemberOf(tag: Tag): Boolean = isMemberOf(tag.id, tag.toSpaceType())

    /**
     * Hosts of the space, and network hosts through isHostOf, pass without the named permission.
     */
    fun canCreate(space: SpaceInfo, permission: String): Boolean =
        isHostOf(space.spaceId) || space.hasPermission(permission)

    /**
     * Network hosts can always invite; other users need the server flag.
     */
    fun canNetworkInvite(): Boolean = isHost || data.canInvite

    /**
     * Hosts can never leave, whatever the server flag says.
     */
    fun shouldBeAllowedNetworkLeave(): Boolean = !isHost && data.canLeaveNetwork

    /**
     * A pending acceptance counts before it is committed.
     */
    fun hasAcceptedPrivacyPolicy(): Boolean =
        changes["accepted_privacy_policy"] as? Boolean ?: data.acceptedPrivacyPolicy
    //endregion

    //region Payments
    val isPastDueSubscriptionApple: Boolean
        get() = data.pastDueApple
    val hasActiveAppleSubscription: Boolean
        get() = data.hasActiveAppleSubscription
    val cancelingNetworkSubscriptionEndDate: String
        get() = data.cancelingNetworkSubscriptionEndDate

    fun needsPaymentAuthorization(): Boolean = data.needsPaymentAuthorization

    fun hasPurchasesOrSubscriptions(): Boolean = data.hasPurchases

    /** A subscription is past due (here or with Apple) or waits for the member to authorize a payment. */
    val isPastDue: Boolean
        get() = data.pastDue || data.pastDueApple || data.needsPaymentAuthorization

    /** Past due, and the reminder was not dismissed in the last day. */
    fun shouldShowPastDueReminderPopup(): Boolean
    {
        if (!isPastDue) return false
        // The stored time is in milliseconds, and it reads 0 when none is stored, so the reminder
        // shows as soon as the user is past due.
        val lastDismissed = SharedPrefUtil.getLong(SharedPrefsConfig.getLastPastDueReminderTimestampKey(), 0L)
        // The gap must be strictly more than one day: a dismissal 25 hours ago shows the reminder
        // again, and one 23 hours ago does not.
        return System.currentTimeMillis() - lastDismissed > TimeUnit.DAYS.toMillis(1)
    }

    /** Members in good standing who have cheered or commented on something. */
    fun shouldPromptForStoreReview(): Boolean =
        isMember && !data.pastDue && (data.cheeredPostIds.isNotEmpty() || data.commentedPostIds.isNotEmpty())
    //endregion

    //region Posts, people and topics acted on
    fun hasCheeredPost(postId: Long): Boolean = data.cheeredPostIds.contains(postId)
    fun hasCommentedOnPost(postId: Long): Boolean = data.commentedPostIds.contains(postId)
    fun hasSavedPost(postId: Long): Boolean = data.savedPostIds.contains(postId)
    fun hasMutedPost(postId: Long): Boolean = data.mutedPostIds.contains(postId)
    fun hasMutedBefore(): Boolean = data.hasMutedBefore
    fun hasFollowedMember(memberId: Long): Boolean = data.followedMemberIds.contains(memberId)
    fun hasBlacklistedMember(memberId: Long): Boolean = data.blacklistedMemberIds.contains(memberId)
    fun hasFollowedTopic(topicId: Long): Boolean = data.followedTopicIds.contains(topicId)
    fun hasBlacklistedTopic(topicId: Long): Boolean = data.blacklistedTopicIds.contains(topicId)

    fun hasAnsweredPoll(postId: Long): Boolean = data.pollAnswers.any { it.postId == postId }

    /**
     * With no answer for the post, an empty UserPollData is returned instead of null.
     */
    fun getPollAnswer(postId: Long): UserPollData = data.pollAnswers.firstOrNull { it.postId == postId } ?: UserPollData()

    fun markFirstMute()
    {
        // Changes only the local data; nothing is sent to the server.
        data.hasMutedBefore = true
    }

    /** Records locally what the server was told, so cards redraw before the next refresh. */
    fun togglePostCheer(postId: Long, isCheering: Boolean)
    {
        toggle(data.cheeredPostIds, postId, isCheering)
    }

    fun markPostSaved(postId: Long, isSaved: Boolean)
    {
        toggle(data.savedPostIds, postId, isSaved)
    }

    fun markMemberFollowed(memberId: Long, isFollowed: Boolean) = toggle(data.followedMemberIds, memberId, isFollowed)

    fun markMemberBlocked(memberId: Long, isBlocked: Boolean) = toggle(data.blacklistedMemberIds, memberId, isBlocked)

    fun markTopicFollowed(topicId: Long, isFollowed: Boolean) = toggle(data.followedTopicIds, topicId, isFollowed)

    fun markPollAnswered(answer: UserPollData)
    {
        // Every earlier answer for the same post is removed first, so exactly one answer for that
        // post remains.
        data.pollAnswers.removeAll { it.postId == answer.postId }
        data.pollAnswers.add(answer)
    }

    /**
     * Mutes ("unfollow") or reports a post, or undoes it; a mute is recorded once the server
     * agrees.
     */
    fun togglePostBlacklist(handler: SubscriptionHandler,
                            postId: Long,
                            reason: String,
                            isBlacklisting: Boolean,
                            onSuccess: MNAction?,
                            onError: MNConsumer<CommandError>?)
    {
        NetworkPresenter.blacklistPost(handler, postId, reason, isBlacklisting,
            {
                // Unlike the cheer and save toggles, the muted list changes only in the success
                // callback.
                toggle(data.mutedPostIds, postId, isBlacklisting)
                MNCallback.safeInvoke(onSuccess)
            },
            { MNCallback.safeInvoke(onError, it) })
    }

    private fun toggle(ids: MutableList<Long>, id: Long, add: Boolean)
    {
        // Removing before adding means an id already present is not added twice: with [3, 5],
        // adding 5 leaves [3, 5] and removing 5 leaves [3].
        ids.remove(id)
        if (add) ids.add(id)
    }
    //endregion

    companion object
    {
        // Starts as a user with empty data until setCurrent is called.
        private var current = User(UserData())

        @JvmStatic
        fun current(): User = current

        @JvmStatic
        fun hasCurrent(): Boolean = current.isValid

        @JvmStatic
        fun setCurrent(data: UserData?)
        {
            // A new object replaces the old one, so pending edits and images on the previous user
            // are dropped; null data gives a user with empty data.
            current = User(data ?: UserData())
        }
    }
}
