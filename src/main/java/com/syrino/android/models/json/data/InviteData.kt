package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * An invitation a deep link carries: who invites, to which space, with which code.
 */
class InviteData : Serializable
{
    @SerializedName("invite_code") @JvmField var inviteCode: String = ""
    @SerializedName("space_id") @JvmField var spaceId: Long = 0
    @SerializedName("inviter_id") @JvmField var inviterId: Long = 0
}
