package com.syrino.android.models.json.data.webui

import com.google.gson.annotations.SerializedName
import com.syrino.android.models.json.data.JsonData

/**
 * A menu a web page asks for: a title, a description and the items to pick from.
 */
class JSMultiItemMenuData : JsonData
{
    @JvmField var title: String = ""
    @JvmField var description: String = ""
    @SerializedName("allow_cancel") @JvmField var allowCancel: Boolean = true
    @JvmField var items: List<Item> = emptyList()

    override val isEmpty: Boolean
        get() = items.isEmpty()

    class Item
    {
        @JvmField var id: String = ""
        @JvmField var text: String = ""
    }
}
