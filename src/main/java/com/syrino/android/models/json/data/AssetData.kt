package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * An uploaded image or file attached to a post, comment or message.
 */
class AssetData : Serializable
{
    @JvmField var id: Long = 0
    @JvmField var url: String = ""
    @SerializedName("file_name") @JvmField var fileName: String = ""
    @SerializedName("content_type") @JvmField var contentType: String = ""

    val isImage: Boolean
        get() = contentType.startsWith("image/")

    fun isEmpty(): Boolean = id == 0L && url.isEmpty()
}
