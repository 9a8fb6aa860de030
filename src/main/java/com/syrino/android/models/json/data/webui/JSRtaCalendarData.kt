package com.syrino.android.models.json.data.webui

import com.google.gson.annotations.SerializedName
import com.syrino.android.models.json.data.JsonData

/**
 * What the filtered calendar page hands back to the app: the event instance the user picked.
 */
class JSRtaCalendarData : JsonData
{
    @SerializedName("instance_index") @JvmField var instanceIndex: String = ""

    override val isEmpty: Boolean
        get() = instanceIndex.isBlank()

    fun isNotEmpty(): Boolean = !isEmpty
}
