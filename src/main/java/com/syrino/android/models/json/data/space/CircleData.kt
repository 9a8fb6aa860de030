/*
 * A space kind that adds the feed ids last seen, read from last_seen_feed_ids.
 */
package com.syrino.android.models.json.data.space

import com.google.gson.annotations.SerializedName

class CircleData : SpaceData()
{
    @SerializedName("last_seen_feed_ids") @JvmField var lastSeenFeedIds: List<String> = emptyList()
}
