/*
 * Holds the fields every space kind shares, read by Gson with snake_case keys mapped to fields.
 * The circle, community, course, segment and topic classes extend it.
 */
package com.syrino.android.models.json.data.space

import com.google.gson.annotations.SerializedName
import com.syrino.android.models.json.data.ThemeData
import java.io.Serializable

/**
 * The fields every kind of space shares; the subclasses tell the kinds apart.
 */
open class SpaceData : Serializable
{
    @JvmField var id: Long = 0
    @JvmField var name: String = ""
    @JvmField var description: String = ""
    @JvmField var privacy: String = ""
    @SerializedName("avatar_url") @JvmField var avatarUrl: String = ""
    @SerializedName("cover_url") @JvmField var coverUrl: String = ""
    @SerializedName("member_count") @JvmField var memberCount: Int = 0
    @SerializedName("channel_name") @JvmField var channelName: String = ""
    @SerializedName("header_color") @JvmField var headerColor: String = ""
    @SerializedName("button_color") @JvmField var buttonColor: String = ""

    // Builds a new ThemeData from the two colour strings on each read, so it follows later changes
    // to headerColor or buttonColor.
    val theme: ThemeData
        get() = ThemeData(headerColor, buttonColor)
}
