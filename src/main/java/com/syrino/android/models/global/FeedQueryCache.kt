package com.syrino.android.models.global

import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.query.FeedQueryOptions

/**
 * The feed filters chosen for each space, kept while the app runs.
 */
object FeedQueryCache
{
    private val cache = HashMap<Long, FeedQueryOptions>()

    @JvmStatic
    fun getCachedOptions(space: SpaceInfo): FeedQueryOptions =
        cache.getOrPut(space.spaceId) { FeedQueryOptions() }.copy()

    @JvmStatic
    fun updateCachedOptions(space: SpaceInfo, options: FeedQueryOptions)
    {
        cache[space.spaceId] = options.copy()
    }

    @JvmStatic
    fun removeQueryCache(space: SpaceInfo)
    {
        cache.remove(space.spaceId)
    }

    /** Options that show only the given content type (the space does not change them). */
    @JvmStatic
    fun getDefaultOptions(@Suppress("UNUSED_PARAMETER") space: SpaceInfo, contentType: String): FeedQueryOptions =
        FeedQueryOptions(mutableSetOf(contentType))
}
