package com.syrino.android.models.component.content

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.MemberData

/**
 * A member row of a space's list; expanded, it also shows the member's headline and bio.
 */
class MemberListModel : BaseComponentModel<MemberListModel>()
{
    var member = MemberData()
        private set
    var space: SpaceInfo? = null
        private set
    var isExpanded = false
        private set

    fun setMember(member: MemberData, space: SpaceInfo): MemberListModel
    {
        this.member = member
        this.space = space
        return this
    }

    fun setExpanded(expanded: Boolean): MemberListModel
    {
        isExpanded = expanded
        return this
    }
}
