package com.syrino.android.models.json.data.webui

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.syrino.android.models.json.data.JsonData

/**
 * How a web page hands control back: with nothing (go back), a deep link, or a result payload.
 */
class JSReturnToAppData : JsonData
{
    @JvmField var link: String? = null
    @JvmField var data: JsonElement? = null

    fun isLink(): Boolean = !link.isNullOrBlank()

    fun isData(): Boolean = data != null && !data!!.isJsonNull

    fun asLink(): String = link ?: ""

    fun asDataJson(): String = if (isData()) Gson().toJson(data) else ""

    override val isEmpty: Boolean
        get() = !isLink() && !isData()
}
