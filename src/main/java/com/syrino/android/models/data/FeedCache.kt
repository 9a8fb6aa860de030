package com.syrino.android.models.data

import com.syrino.android.models.json.data.FeedData

/**
 * The latest feed items fetched for one space.
 */
class FeedCache(val spaceId: Long, val items: List<FeedData>)
