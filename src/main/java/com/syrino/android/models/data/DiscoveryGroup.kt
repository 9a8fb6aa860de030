/*
 * Exposes a DiscoveryGroupData as a BaseDiscovery: its items, its label as the title, and its more
 * link, plus a title colour that can be changed. The secondary constructor builds the data from a
 * list of members. hasMore needs both a more link that is not blank and at least two items.
 */
package com.syrino.android.models.data

import android.graphics.Color
import com.syrino.android.models.json.data.DiscoveryGroupData
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.models.json.data.SearchResultData
import org.apache.commons.lang3.StringUtils

open class DiscoveryGroup(
        private var groupData: DiscoveryGroupData) :
    BaseDiscovery
{
    constructor(members: List<MemberData>): this(DiscoveryGroupData.createFromMembers(members))

    // 0 = no items, 1 = member results, 2 = other results
    fun getType(): Int
    {
        return if (groupData.items.isEmpty())
        {
            0
        }
        else
        {
            // Only the first item is checked, so a mixed list takes its type from whatever comes
            // first.
            when (groupData.items.first().isMember)
            {
                true -> 1
                false -> 2
            }
        }
    }

    val items: List<SearchResultData>
        get() = groupData.items

    val title: String
        get() = groupData.label

    /** The title's colour on the card that shows the group. */
    var titleColor: Int = Color.BLACK

    override fun hasMore(): Boolean
    {
        return StringUtils.isNotBlank(groupData.moreLink)
                && groupData.items.size > 1
    }

    override val moreLink: String
        get() = groupData.moreLink
    override val label: String
        get() = groupData.label
}
