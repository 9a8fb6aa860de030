package com.syrino.android.models.data

import com.syrino.android.models.json.data.FeedData

/**
 * The feed on screen, as cards, and the newer items fetched meanwhile. Those wait in the cache
 * until cacheTopFeeds puts them on top (a refresh or a tap on the new-activity badge).
 */
class FeedsContainer
{
    private val feeds = ArrayList<FeedCard>()
    private var cachedTopFeeds: List<FeedData> = emptyList()

    fun size(): Int = feeds.size

    fun getFeed(index: Int): FeedCard = feeds[index]

    fun getFeeds(): List<FeedCard> = feeds

    /** The largest position held, from which the next page is asked; null when empty. */
    val maxPosition: Long?
        get() = feeds.maxOfOrNull { it.feedData.position }

    fun cacheFeeds(items: List<FeedData>)
    {
        cachedTopFeeds = items
    }

    fun cacheTopFeeds()
    {
        val top = cachedTopFeeds.map { FeedCard(it) }
        val topIds = top.map { it.feedId }.toSet()
        feeds.removeAll { it.feedId in topIds }
        feeds.addAll(0, top)
        cachedTopFeeds = emptyList()
    }

    fun addFeeds(items: List<FeedData>)
    {
        val ids = feeds.map { it.feedId }.toSet()
        feeds.addAll(items.filter { it.id !in ids }.map { FeedCard(it) })
    }

    fun reloadFeeds(items: List<FeedData>)
    {
        feeds.clear()
        addFeeds(items)
    }

    fun clear()
    {
        feeds.clear()
        cachedTopFeeds = emptyList()
    }

    /** Replaces the entry with the same id, keeping its place. */
    fun updateFeed(feedData: FeedData)
    {
        val index = feeds.indexOfFirst { it.feedId == feedData.id }
        if (index >= 0) feeds[index] = FeedCard(feedData)
    }

    fun removePost(postId: Long)
    {
        feeds.removeAll { it.postId == postId }
        cachedTopFeeds = cachedTopFeeds.filter { it.post.id != postId }
    }
}
