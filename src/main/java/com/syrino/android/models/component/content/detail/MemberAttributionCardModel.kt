package com.syrino.android.models.component.content.detail

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.json.data.MemberData

/**
 * The member card under an article: avatar, name, and a segment line (the member's segment, or
 * the course's instructor name for lessons).
 */
class MemberAttributionCardModel : BaseComponentModel<MemberAttributionCardModel>()
{
    companion object
    {
        @JvmStatic
        fun createFromMember(member: MemberData): MemberAttributionCardModel = MemberAttributionCardModel().updateFromMember(member)
    }

    var member = MemberData()
        private set
    var segment = ""
        private set

    fun updateFromMember(member: MemberData): MemberAttributionCardModel
    {
        this.member = member
        segment = member.segment.name
        return this
    }

    fun setSegment(segment: String): MemberAttributionCardModel = apply { this.segment = segment }
}
