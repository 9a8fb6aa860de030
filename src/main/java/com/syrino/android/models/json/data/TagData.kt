package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A space or topic that a post is tagged with.
 */
class TagData : Serializable
{
    @JvmField var id: Long = 0
    @JvmField var name: String = ""
    @JvmField var type: String = ""
    @JvmField var privacy: String = ""
    @SerializedName("avatar_url") @JvmField var avatarUrl: String = ""
    @SerializedName("is_visible") @JvmField var isVisible: Boolean = true
}
