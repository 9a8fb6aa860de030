package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A link resolved by the server into a preview: its URL, title, description and image.
 */
class EmbeddedLinkData : Serializable
{
    @JvmField var url: String = ""
    @JvmField var title: String = ""
    @JvmField var description: String = ""
    @SerializedName("image_url") @JvmField var imageUrl: String = ""

    fun isEmpty(): Boolean = url.isEmpty()

    fun isNotEmpty(): Boolean = !isEmpty()
}
