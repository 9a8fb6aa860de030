/*
 * Builds a poll card whose colors come from the wrapped FeedCard's context theme. Instances come
 * only from the companion factories, which wrap a FeedCard and then set its PostProviderContext.
 * The legacy factory takes an MBFragment instead and falls back to PostProviderContext.EMPTY when
 * the fragment does not implement that interface.
 */
package com.syrino.android.models.data.cards

import com.syrino.android.models.data.FeedCard
import com.syrino.android.providers.PostProviderContext
import com.syrino.android.views.fragments.MBFragment

class PollHotColdCard private constructor(
    card: FeedCard
) : PollCard(card) {

    companion object {
        @JvmOverloads
        @JvmStatic
        fun create(
            card: FeedCard = FeedCard(),
            provider: PostProviderContext = PostProviderContext.EMPTY
        ): PollHotColdCard {
            val pollCard = PollHotColdCard(card)
            pollCard.context = provider
            return pollCard
        }

        @JvmStatic
        @Deprecated("Legacy Use Only")
        fun createLegacy(
            card: FeedCard,
            provider: MBFragment
        ): PollHotColdCard {
            val pollCard = PollHotColdCard(card)
            // A safe cast with an EMPTY fallback means any fragment is accepted, but only a
            // PostProviderContext one supplies a real context.
            pollCard.context = provider as? PostProviderContext ?: PostProviderContext.EMPTY
            return pollCard
        }
    }

    /**
     * The background uses the theme's button color and the foreground uses its text-on-button
     * color, so the card takes button styling.
     */
    override fun getBackgroundColor() = card.contextTheme.buttonColor
    override fun getForegroundColor() = card.contextTheme.textOnButtonColor
}
