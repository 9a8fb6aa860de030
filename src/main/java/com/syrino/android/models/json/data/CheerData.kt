package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A post's cheer state after the signed-in user cheered or uncheered it.
 */
class CheerData : Serializable
{
    @SerializedName("post_id") @JvmField var postId: Long = 0
    @SerializedName("cheer_count") @JvmField var cheerCount: Int = 0
    @SerializedName("has_cheered") @JvmField var hasCheered: Boolean = false
}
