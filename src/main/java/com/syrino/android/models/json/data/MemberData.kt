/*
 * Extends PersonThinData, which supplies the id, name and avatar URL, with profile fields that
 * Gson reads from snake_case keys. The class is open, and UserData builds the signed-in user's
 * model on top of it. When the payload leaves a field out, it keeps an empty string, an empty
 * list, zero or false, and segment keeps a blank SegmentData.
 */
package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import com.syrino.android.models.json.data.space.SegmentData

/**
 * A member of the network as the member lists and profiles receive it.
 */
open class MemberData : PersonThinData()
{
    @SerializedName("first_name") @JvmField var firstName: String = ""
    @SerializedName("last_name") @JvmField var lastName: String = ""
    @SerializedName("mini_bio") @JvmField var miniBio: String = ""
    @SerializedName("introduction_text") @JvmField var introductionText: String = ""
    @SerializedName("personal_links") @JvmField var personalLinks: ArrayList<String> = arrayListOf()
    @SerializedName("background_image_url") @JvmField var backgroundImageUrl: String = ""
    @JvmField var location: String = ""
    @JvmField var segment: SegmentData = SegmentData()
    @SerializedName("location_is_guessed") @JvmField var locationIsGuessed: Boolean = false
    @JvmField var badge: String = ""
    @SerializedName("is_ambassador") @JvmField var isAmbassador: Boolean = false
    @SerializedName("followers_count") @JvmField var followersCount: Int = 0
    @SerializedName("following_count") @JvmField var followingCount: Int = 0
    /**
     * Circles, courses and topics arrive in the SearchResultData shape rather than as their own
     * types.
     */
    @JvmField var circles: List<SearchResultData> = emptyList()
    @JvmField var courses: List<SearchResultData> = emptyList()
    @JvmField var topics: List<SearchResultData> = emptyList()
}
