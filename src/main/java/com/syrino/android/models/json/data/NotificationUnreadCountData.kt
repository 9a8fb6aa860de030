package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName

/** A realtime unread count: the member's unread chat messages over all conversations. */
class NotificationUnreadCountData
{
    @SerializedName("unread_total_message_count") @JvmField var unreadTotalMessageCount: Int = 0
}
