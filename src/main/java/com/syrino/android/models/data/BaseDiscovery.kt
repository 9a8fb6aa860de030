package com.syrino.android.models.data

/**
 * A row of a discovery list: a labelled group that may link to more.
 */
interface BaseDiscovery
{
    val label: String
    val moreLink: String

    fun hasMore(): Boolean
}
