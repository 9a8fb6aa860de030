/*
 * Holds one chat message read by Gson: its type string, HTML text, optional link and thumbnail,
 * creation time as sent, and the sender, blank by default.
 */
package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One chat message: text, link or image.
 */
class MessageData : Serializable
{
    @JvmField var id: Long = 0
    @JvmField var type: String = ""
    @SerializedName("html_text") @JvmField var htmlText: String = ""
    @JvmField var link: String = ""
    @SerializedName("thumbnail_url") @JvmField var thumbnailUrl: String = ""
    @SerializedName("created_at") @JvmField var createdAt: String = ""
    @JvmField var user: MemberData = MemberData()
}
