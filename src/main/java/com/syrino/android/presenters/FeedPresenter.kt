package com.syrino.android.presenters

import com.syrino.android.models.configs.Config
import com.syrino.android.models.configs.SharedPrefsConfig
import com.syrino.android.models.data.FeedsContainer
import com.syrino.android.models.data.query.FeedQueryOptions
import com.syrino.android.models.global.AppModel
import com.syrino.android.models.json.data.FeedData
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.utils.SharedPrefUtil
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.time.TimeKeeper
import com.syrino.android.presenters.utils.JsonConverter
import com.syrino.android.presenters.utils.SubscriptionHandler
import timber.log.Timber

/**
 * Loads feeds into the app's model (AppModel's feeds): the network feed (or a space's) paged by
 * position or by page, a refresh from the top, and a member's activity into its own container.
 * The first load of a session is also kept as the feed cache that App.refresh reads.
 */
object FeedPresenter
{
    // Counts the network feed's loads from the top: a load answering after a newer one (a filter
    // chosen meanwhile) leaves the feed to the newer one.
    private var latestLoad = 0

    /**
     * [limit] items after [afterPosition] (from the top when null; 0 for the default page size).
     * With [isInitialLoad] the feed replaces what was held and becomes the cached feed.
     */
    @JvmStatic
    fun getNetworkFeedByPosition(handler: SubscriptionHandler, onSuccess: MNAction, onError: MNConsumer<CommandError>,
                                 limit: Int, spaceId: Long?, afterPosition: Long?, isInitialLoad: Boolean,
                                 queryOptions: FeedQueryOptions?)
    {
        val offset = afterPosition?.let { it.toInt() + 1 } ?: 0
        val load = if (isInitialLoad) ++latestLoad else latestLoad
        fetch(handler, spaceId, limit, offset, queryOptions,
              MNConsumer { if (load == latestLoad) onFeedFetched(it.items, isInitialLoad, isInitialLoad, onSuccess) else MNCallback.safeInvoke(onSuccess) }, onError)
    }

    /** Page [page] (from 1) of [limit] items, for the sort orders that page by number. */
    @JvmStatic
    fun getNetworkFeedByPage(handler: SubscriptionHandler, onSuccess: MNAction, onError: MNConsumer<CommandError>,
                             page: Int, limit: Int, isInitialLoad: Boolean, queryOptions: FeedQueryOptions?)
    {
        val offset = (page - 1).coerceAtLeast(0) * pageSize(limit)
        val load = if (isInitialLoad || page <= 1) ++latestLoad else latestLoad
        fetch(handler, null, limit, offset, queryOptions,
              MNConsumer { if (load == latestLoad) onFeedFetched(it.items, isInitialLoad || page <= 1, isInitialLoad, onSuccess) else MNCallback.safeInvoke(onSuccess) }, onError)
    }

    /** The feed from the top again, replacing what was held. */
    @JvmStatic
    fun refreshFeed(handler: SubscriptionHandler, onSuccess: MNAction, onError: MNConsumer<CommandError>, queryOptions: FeedQueryOptions?)
    {
        val load = ++latestLoad
        fetch(handler, null, 0, 0, queryOptions, MNConsumer {
            if (load == latestLoad) onFeedFetched(it.items, true, queryOptions == null || queryOptions.isDefault(), onSuccess) else MNCallback.safeInvoke(onSuccess)
        }, onError)
    }

    /** A member's activity into [feeds]: from the top when [afterPosition] is null. */
    @JvmStatic
    fun getMemberFeed(handler: SubscriptionHandler, memberId: Long, feeds: FeedsContainer, onSuccess: MNAction,
                      onError: MNConsumer<CommandError>, limit: Int, spaceId: Long?, afterPosition: Long?)
    {
        val offset = afterPosition?.let { it.toInt() + 1 } ?: 0
        NetworkPresenter.getMemberFeed(handler, memberId, spaceId, pageSize(limit), offset,
                                       MNConsumer<ListData<FeedData>> { list ->
                                           if (afterPosition == null) feeds.reloadFeeds(list.items) else feeds.addFeeds(list.items)
                                           MNCallback.safeInvoke(onSuccess)
                                       }, onError)
    }

    private fun fetch(handler: SubscriptionHandler, spaceId: Long?, limit: Int, offset: Int, queryOptions: FeedQueryOptions?,
                      onFetched: MNConsumer<ListData<FeedData>>, onError: MNConsumer<CommandError>)
    {
        val space = spaceId
        val filter = queryOptions?.contentTypes?.joinToString(",")?.ifEmpty { null }
        val search: String? = null
        Timber.d("Fetching feed: space $space, offset $offset, filter $filter, sort ${queryOptions?.sort}")
        if (space == null || space == com.syrino.android.models.data.Community.current().id)
        {
            NetworkPresenter.getFeed(handler, onFetched, onError, offset, filter, search, queryOptions?.sort)
        }
        else
        {
            NetworkPresenter.getSpaceFeed(handler, space, onFetched, onError, pageSize(limit), offset, filter, search)
        }
    }

    private fun onFeedFetched(items: List<FeedData>, replace: Boolean, cache: Boolean, onSuccess: MNAction)
    {
        val model = AppModel.getInstance()
        // A fresh first page supersedes the newer items held back before it.
        if (replace) model.feeds.cacheFeeds(emptyList())
        if (replace) model.reloadFeeds(items) else model.addFeeds(items)
        if (cache)
        {
            SharedPrefUtil.putString(SharedPrefsConfig.cachedFeedKey, JsonConverter.toJson(items))
            SharedPrefUtil.putLong(SharedPrefsConfig.cachedFeedKeyTimestamp, TimeKeeper.getInstance().serverTimeMillis)
        }
        MNCallback.safeInvoke(onSuccess)
    }

    private fun pageSize(limit: Int) = if (limit > 0) limit else Config.FEED_ITEMS_PER_PAGE
}
