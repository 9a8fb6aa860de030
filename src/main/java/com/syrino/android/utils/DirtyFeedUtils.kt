package com.syrino.android.utils

import com.syrino.android.presenters.FeedStatus
import com.syrino.android.views.callbacks.FeedInterface

/** Refreshes a feed on screen once something has made it out of date (FeedStatus). */
object DirtyFeedUtils
{
    @JvmStatic
    fun shouldRefreshFeed(feed: FeedInterface): Boolean = FeedStatus.getInstance().isFeedDirty && !feed.isRefreshing()

    @JvmStatic
    fun refreshFeedIfNeeded(feed: FeedInterface)
    {
        if (shouldRefreshFeed(feed)) feed.refreshFeed()
    }
}
