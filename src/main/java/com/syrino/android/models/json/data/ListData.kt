package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One page of a list: its items, the total count and the count of items after this page.
 */
class ListData<T> : Serializable
{
    @JvmField var items: List<T> = emptyList()
    @SerializedName("total_count") var totalCount: Int = 0
    @SerializedName("total_count_after") var totalCountAfter: Int = 0

    val isEmpty: Boolean
        get() = items.isEmpty()
}
