package com.syrino.android.models.json.data.webui

import com.google.gson.annotations.SerializedName
import com.syrino.android.models.json.data.JsonData
import java.io.Serializable

/**
 * A video an article or event page asks to play: its URL and the player it needs.
 */
class JSVideoSourceData : JsonData, Serializable
{
    @JvmField var url: String = ""
    @JvmField var provider: String = ""
    @SerializedName("video_id") @JvmField var videoId: String = ""

    override val isEmpty: Boolean
        get() = url.isBlank() && videoId.isBlank()

    override fun toString(): String = "JSVideoSourceData($provider, $url)"
}
