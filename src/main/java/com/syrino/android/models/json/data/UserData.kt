package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user: a member plus the account's own data (email, memberships, payments).
 */
class UserData : MemberData()
{
    @JvmField var email: String = ""
    @SerializedName("channel_name") @JvmField var channelName: String = ""
    @SerializedName("circle_ids") @JvmField var circleIds: MutableList<Long> = mutableListOf()
    @SerializedName("course_ids") @JvmField var courseIds: MutableList<Long> = mutableListOf()
    @SerializedName("topic_ids") @JvmField var topicIds: MutableList<Long> = mutableListOf()
    @SerializedName("admin_space_ids") @JvmField var adminSpaceIds: MutableList<Long> = mutableListOf()
    @SerializedName("is_network_admin") @JvmField var isNetworkAdmin: Boolean = false
    @SerializedName("poll_answers") @JvmField var pollAnswers: MutableList<UserPollData> = mutableListOf()
    @SerializedName("has_active_apple_subscription") @JvmField var hasActiveAppleSubscription: Boolean = false
    @SerializedName("past_due_bundle_ids") @JvmField var pastDueBundleIds: MutableList<Long> = mutableListOf()
}
