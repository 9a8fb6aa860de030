package com.syrino.android.models.json.data.webui

import com.google.gson.annotations.SerializedName
import com.syrino.android.models.json.data.JsonData

/**
 * A confirmation a web page asks for; blank button titles fall back to the app's own.
 */
class JSConfirmDialogData : JsonData
{
    @JvmField var title: String? = null
    @JvmField var message: String? = null
    @SerializedName("confirm_title") @JvmField var confirmTitle: String? = null
    @SerializedName("reject_title") @JvmField var rejectTitle: String? = null

    override val isEmpty: Boolean
        get() = title.isNullOrBlank() && message.isNullOrBlank()
}
