/*
 * Maps one poll answer from the JSON keys post_id, choice_id and value, and counts it as empty
 * when no post id arrived.
 */
package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The signed-in user's answer to one poll.
 */
class UserPollData : JsonData, Serializable
{
    @SerializedName("post_id") @JvmField var postId: Long = 0
    @SerializedName("choice_id") @JvmField var choiceId: Long? = null
    @JvmField var value: Int = 0

    // postId keeps its default of 0 when post_id is missing, so 0 means there is no answer to use.
    override val isEmpty: Boolean
        get() = postId == 0L
}
