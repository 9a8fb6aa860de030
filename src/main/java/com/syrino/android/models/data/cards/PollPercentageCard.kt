/*
 * Builds a percentage poll card over a FeedCard and colors it from that card's context theme.
 * Construction is private, so every instance passes through a companion factory that sets context
 * right after building. The deprecated legacy factory adapts an MBFragment, using
 * PostProviderContext.EMPTY when the fragment is not a PostProviderContext.
 */
package com.syrino.android.models.data.cards

import com.syrino.android.models.data.FeedCard
import com.syrino.android.providers.PostProviderContext
import com.syrino.android.views.fragments.MBFragment

class PollPercentageCard private constructor(
    card: FeedCard
) : PollCard(card) {

    companion object {
        @JvmOverloads
        @JvmStatic
        fun create(
            card: FeedCard = FeedCard(),
            provider: PostProviderContext = PostProviderContext.EMPTY
        ): PollPercentageCard {
            val pollCard = PollPercentageCard(card)
            pollCard.context = provider
            return pollCard
        }

        @JvmStatic
        @Deprecated("Legacy Use Only")
        fun createLegacy(
            card: FeedCard,
            provider: MBFragment
        ): PollPercentageCard {
            val pollCard = PollPercentageCard(card)
            // The safe cast lets fragments without a post context still produce a usable card with
            // the EMPTY context.
            pollCard.context = provider as? PostProviderContext ?: PostProviderContext.EMPTY
            return pollCard
        }
    }

    /**
     * The background and foreground come from the same theme pair, button color and text-on-button
     * color.
     */
    override fun getBackgroundColor() = card.contextTheme.buttonColor
    override fun getForegroundColor() = card.contextTheme.textOnButtonColor
}
