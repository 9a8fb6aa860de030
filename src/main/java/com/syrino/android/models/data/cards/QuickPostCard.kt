/*
 * Wraps a FeedCard as a PostCard and attaches a PostProviderContext through create. Both arguments
 * default, so callers can build an empty card with an EMPTY context.
 */
package com.syrino.android.models.data.cards

import com.syrino.android.models.data.FeedCard
import com.syrino.android.providers.PostProviderContext

class QuickPostCard private constructor(
    card: FeedCard
) : PostCard(card) {
    companion object {
        @JvmOverloads
        @JvmStatic
        fun create(
            card: FeedCard = FeedCard(),
            provider: PostProviderContext = PostProviderContext.EMPTY
        ): QuickPostCard {
            val quickPostCard = QuickPostCard(card)
            quickPostCard.context = provider
            return quickPostCard
        }
    }
}
