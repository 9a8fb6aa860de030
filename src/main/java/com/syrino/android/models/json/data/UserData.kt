/*
 * Extends MemberData with the signed-in account's own state, read by Gson from snake_case keys.
 * Most of it is lists of ids: circles, courses, hosted spaces, followed and blacklisted members
 * and topics, and posts cheered, commented on, saved or muted, along with poll answers. These are
 * MutableLists, so they can be changed in place after reading. The rest are flags and strings
 * about status, payments and policy acceptance, and dates are kept as the strings the server
 * sends.
 */
package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user: a member plus the account's own data (email, memberships, the posts and
 * people acted on, payments, policies).
 */
class UserData : MemberData()
{
    @JvmField var email: String = ""
    @SerializedName("channel_name") @JvmField var channelName: String = ""
    @SerializedName("member_status") @JvmField var memberStatus: String = ""
    @SerializedName("is_host") @JvmField var isHost: Boolean = false
    @SerializedName("circle_ids") @JvmField var circleIds: MutableList<Long> = mutableListOf()
    @SerializedName("course_ids") @JvmField var courseIds: MutableList<Long> = mutableListOf()
    @SerializedName("host_space_ids") @JvmField var hostSpaceIds: MutableList<Long> = mutableListOf()
    @SerializedName("followed_member_ids") @JvmField var followedMemberIds: MutableList<Long> = mutableListOf()
    @SerializedName("blacklisted_member_ids") @JvmField var blacklistedMemberIds: MutableList<Long> = mutableListOf()
    @SerializedName("followed_topic_ids") @JvmField var followedTopicIds: MutableList<Long> = mutableListOf()
    @SerializedName("blacklisted_topic_ids") @JvmField var blacklistedTopicIds: MutableList<Long> = mutableListOf()
    @SerializedName("cheered_post_ids") @JvmField var cheeredPostIds: MutableList<Long> = mutableListOf()
    @SerializedName("commented_post_ids") @JvmField var commentedPostIds: MutableList<Long> = mutableListOf()
    @SerializedName("saved_post_ids") @JvmField var savedPostIds: MutableList<Long> = mutableListOf()
    @SerializedName("muted_post_ids") @JvmField var mutedPostIds: MutableList<Long> = mutableListOf()
    /**
     * PostData also has a hasMutedBefore field read from the same key; this one comes from the
     * user payload.
     */
    @SerializedName("has_muted_before") @JvmField var hasMutedBefore: Boolean = false
    @SerializedName("poll_answers") @JvmField var pollAnswers: MutableList<UserPollData> = mutableListOf()
    @SerializedName("last_seen_feed_ids") @JvmField var lastSeenFeedIds: List<String> = emptyList()
    @SerializedName("accepted_privacy_policy") @JvmField var acceptedPrivacyPolicy: Boolean = false
    @SerializedName("has_purchases") @JvmField var hasPurchases: Boolean = false
    @SerializedName("needs_payment_authorization") @JvmField var needsPaymentAuthorization: Boolean = false
    @SerializedName("past_due_apple") @JvmField var pastDueApple: Boolean = false
    @SerializedName("past_due") @JvmField var pastDue: Boolean = false
    @SerializedName("has_active_apple_subscription") @JvmField var hasActiveAppleSubscription: Boolean = false
    /**
     * Kept as the raw string the server sends, and empty when the key is absent.
     */
    @SerializedName("canceling_network_subscription_end_date") @JvmField var cancelingNetworkSubscriptionEndDate: String = ""
    @SerializedName("can_invite") @JvmField var canInvite: Boolean = false
    /**
     * Defaults to true, so a payload without can_leave_network allows leaving, while all other
     * flags declared here default to false.
     */
    @SerializedName("can_leave_network") @JvmField var canLeaveNetwork: Boolean = true
    @SerializedName("created_at") @JvmField var createdAt: String = ""
}
