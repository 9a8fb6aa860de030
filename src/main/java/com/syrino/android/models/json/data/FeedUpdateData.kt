package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName

/**
 * A realtime feed event: the space and post it concerns, and the feed items seen.
 */
class FeedUpdateData
{
    @SerializedName("space_id") @JvmField var spaceId: Long = 0
    @SerializedName("space_type") @JvmField var spaceType: String? = null
    @SerializedName("last_seen_feed_ids") @JvmField var lastSeenFeedIds: List<String> = emptyList()
    @SerializedName("post_id") @JvmField var postId: Long = 0
    @SerializedName("post_type") @JvmField var postType: String = ""
    @SerializedName("creator_id") @JvmField var creatorId: Long = 0
    @JvmField var status: String = ""
}
