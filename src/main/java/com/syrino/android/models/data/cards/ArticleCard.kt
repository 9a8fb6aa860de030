/*
 * Article post card built from a feed card, with a create factory that also stores the provider
 * context.
 */
package com.syrino.android.models.data.cards

import com.syrino.android.models.data.FeedCard
import com.syrino.android.providers.PostProviderContext

class ArticleCard(card: FeedCard): PostCard(card) {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(card: FeedCard = FeedCard(), provider: PostProviderContext = PostProviderContext.EMPTY): ArticleCard {
            // Calling the public constructor directly skips this step and leaves context
            // unassigned by this class.
            return ArticleCard(card).apply {
                this.context = provider
            }
        }
    }
}
