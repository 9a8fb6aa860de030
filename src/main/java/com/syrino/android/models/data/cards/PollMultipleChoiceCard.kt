/*
 * Builds a multiple-choice poll card over a FeedCard, with colors taken from that card's context
 * theme. The private constructor forces creation through the companion. create attaches the given
 * PostProviderContext, and both of its arguments have defaults so Java callers get overloads.
 * createLegacy accepts an MBFragment and uses it as the context only when it implements
 * PostProviderContext.
 */
package com.syrino.android.models.data.cards

import com.syrino.android.models.data.FeedCard
import com.syrino.android.providers.PostProviderContext
import com.syrino.android.views.fragments.MBFragment

class PollMultipleChoiceCard private constructor(card: FeedCard) : PollCard(card) {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(
            card: FeedCard = FeedCard(),
            provider: PostProviderContext = PostProviderContext.EMPTY
        ): PollMultipleChoiceCard {
            val pollMultipleChoiceCard = PollMultipleChoiceCard(card)
            pollMultipleChoiceCard.context = provider
            return pollMultipleChoiceCard
        }

        @JvmStatic
        @Deprecated("Legacy Use Only")
        fun createLegacy(
            card: FeedCard,
            provider: MBFragment
        ): PollMultipleChoiceCard {
            val pollMultipleChoiceCard = PollMultipleChoiceCard(card)
            // A fragment that is not a PostProviderContext gets PostProviderContext.EMPTY rather
            // than causing a cast failure.
            pollMultipleChoiceCard.context = provider as? PostProviderContext ?: PostProviderContext.EMPTY
            return pollMultipleChoiceCard
        }
    }

    /**
     * The colors pair the theme's button color with its text-on-button color, so the text stays
     * readable on the background.
     */
    override fun getBackgroundColor() = card.contextTheme.buttonColor
    override fun getForegroundColor() = card.contextTheme.textOnButtonColor
}
