package com.syrino.android.models.data.query

import java.io.Serializable

/**
 * The filters and sort a feed is asked with: content types (e.g. "Content::Posts") and a sort
 * ("default" pages by position, the others by page number).
 */
class FeedQueryOptions(
    val contentTypes: MutableSet<String> = mutableSetOf(),
    var sort: String = DEFAULT_SORT) : Serializable
{
    fun isDefaultSort(): Boolean = sort == DEFAULT_SORT

    fun isDefault(): Boolean = contentTypes.isEmpty() && isDefaultSort()

    /** One for each filter, plus one for a sort other than the default. */
    fun getFilterAndSortCount(): Int = contentTypes.size + if (isDefaultSort()) 0 else 1

    fun clearFilters()
    {
        contentTypes.clear()
        sort = DEFAULT_SORT
    }

    fun copy(): FeedQueryOptions = FeedQueryOptions(contentTypes.toMutableSet(), sort)

    override fun equals(other: Any?): Boolean =
        other is FeedQueryOptions && other.contentTypes == contentTypes && other.sort == sort

    override fun hashCode(): Int = contentTypes.hashCode() * 31 + sort.hashCode()

    companion object
    {
        const val DEFAULT_SORT = "default"
    }
}
