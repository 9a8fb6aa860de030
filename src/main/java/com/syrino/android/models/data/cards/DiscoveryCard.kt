/*
 * Discovery post card that exposes only the create factory for construction.
 */
package com.syrino.android.models.data.cards

import com.syrino.android.models.data.FeedCard
import com.syrino.android.providers.PostProviderContext

class DiscoveryCard protected constructor(card: FeedCard) : PostCard(card) {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(card: FeedCard = FeedCard(), provider: PostProviderContext = PostProviderContext.EMPTY): DiscoveryCard {
            // The provider falls back to PostProviderContext.EMPTY when omitted, so context is
            // always assigned here.
            return DiscoveryCard(card).apply {
                this.context = provider
            }
        }
    }

}
