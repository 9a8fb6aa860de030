/*
 * Holds an announcement read from JSON: its id, title and HTML body, read from html_text.
 */
package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class AnnouncementData : Serializable
{
    @JvmField var id: Long = 0
    @JvmField var title: String = ""
    @SerializedName("html_text") @JvmField var htmlText: String = ""
}
