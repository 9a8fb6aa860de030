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
    @JvmField var headline: String = ""
    @JvmField var bio: String = ""
    @JvmField var location: String = ""
    @SerializedName("cover_photo_url") @JvmField var coverPhotoUrl: String = ""
    @JvmField var segment: SegmentData = SegmentData()
    @SerializedName("is_following") @JvmField var isFollowing: Boolean = false
}
