package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One feed entry: its id, the kind of card it shows and the post it carries.
 */
class FeedData : Serializable
{
    @JvmField var id: String = ""
    @SerializedName("card_type") @JvmField var cardType: String = ""
    @SerializedName("action_text") @JvmField var actionText: String = ""
    @JvmField var position: Long = 0
    @JvmField var post: PostData = PostData()
    @JvmField var discovery: DiscoveryGroupData? = null
}
