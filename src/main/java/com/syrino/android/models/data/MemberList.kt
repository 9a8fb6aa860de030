package com.syrino.android.models.data

import com.syrino.android.models.json.data.MemberData
import java.io.Serializable

/**
 * Members fetched beforehand, handed to a members list so that it does not fetch them again.
 */
class MemberList(val members: List<MemberData>) : Serializable
