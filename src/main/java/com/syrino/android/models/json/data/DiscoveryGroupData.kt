package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A labelled group of discovery results with an optional link to all of them.
 */
class DiscoveryGroupData : Serializable
{
    @JvmField var label: String = ""
    @SerializedName("more_link") @JvmField var moreLink: String = ""
    @JvmField var items: List<SearchResultData> = emptyList()

    companion object
    {
        @JvmStatic
        fun createFromMembers(members: List<MemberData>): DiscoveryGroupData =
            DiscoveryGroupData().also { it.items = members.map(SearchResultData::createFromMember) }
    }
}
