/*
 * Advertisement post card that can only be built through create, which attaches the provider
 * context.
 */
package com.syrino.android.models.data.cards

import com.syrino.android.models.data.FeedCard
import com.syrino.android.providers.PostProviderContext

class AdvertisementCard private constructor(card: FeedCard) : PostCard(card) {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(card: FeedCard = FeedCard(), provider: PostProviderContext = PostProviderContext.EMPTY): AdvertisementCard {
            // Both arguments are optional, defaulting to an empty FeedCard and
            // PostProviderContext.EMPTY.
            return AdvertisementCard(card).apply {
                this.context = provider
            }
        }
    }
}
