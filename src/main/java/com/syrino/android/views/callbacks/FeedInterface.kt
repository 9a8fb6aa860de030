package com.syrino.android.views.callbacks

/** A screen that shows a paged feed. */
interface FeedInterface
{
    fun fetchFeed()

    fun refreshFeed()

    fun isRefreshing(): Boolean
}
