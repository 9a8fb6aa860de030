package com.syrino.android.models.json.data.webui

import com.syrino.android.models.json.data.JsonData

/**
 * A toast a web page asks for: its message and its style ("neutral", "success", ...).
 */
class JSToastData : JsonData
{
    @JvmField var message: String = ""
    @JvmField var type: String = "neutral"

    override val isEmpty: Boolean
        get() = message.isBlank()
}
