/*
 * Turns the feed's cards into rows. updateCards wraps each FeedCard in a card model chosen by its
 * type, and the delegates registered in init pick a renderer for each model. Delegates are asked
 * in registration order, and the first that accepts a card draws it. Each composite delegate gets
 * a factory for a blank card of its class, bound to this adapter's provider.
 */
package com.syrino.android.views.adapters.feed

import com.hannesdorfmann.adapterdelegates3.ListDelegationAdapter
import com.syrino.android.models.constants.CardType
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.cards.AdvertisementCard
import com.syrino.android.models.data.cards.ArticleCard
import com.syrino.android.models.data.cards.DiscoveryCard
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.models.data.cards.PollHotColdCard
import com.syrino.android.models.data.cards.PollMultipleChoiceCard
import com.syrino.android.models.data.cards.PollPercentageCard
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.models.data.cards.QuickPostCard
import com.syrino.android.providers.PostProviderContext

/**
 * The feed's list: advertisement and discovery rows, one composite delegate per card class, and
 * the unimplemented row, registered last because it matches every card.
 */
class FeedAdapter(private val provider: PostProviderContext) : ListDelegationAdapter<MutableList<PostCard>>()
{
    init
    {
        // Starts with an empty list, so isEmpty and the item count work before the first
        // updateCards.
        items = mutableListOf()
        // The composite delegates' factories pass an empty FeedCard; the real card is attached on
        // each bind.
        delegatesManager
            .addDelegate(AdvertisementAdapter())
            .addDelegate(DiscoveryAdapter())
            .addDelegate(PostCardCompositeAdapter(QuickPostCard::class.java) { QuickPostCard.create(FeedCard(), provider) })
            .addDelegate(PostCardCompositeAdapter(ArticleCard::class.java) { ArticleCard.create(FeedCard(), provider) })
            .addDelegate(PostCardCompositeAdapter(EventCard::class.java) { EventCard.create(FeedCard(), provider) })
            .addDelegate(PostCardCompositeAdapter(PollMultipleChoiceCard::class.java) { PollMultipleChoiceCard.create(FeedCard(), provider) })
            .addDelegate(PostCardCompositeAdapter(PollHotColdCard::class.java) { PollHotColdCard.create(FeedCard(), provider) })
            .addDelegate(PostCardCompositeAdapter(PollPercentageCard::class.java) { PollPercentageCard.create(FeedCard(), provider) })
            .addDelegate(UnimplementedAdapter())
    }

    fun isEmpty() = items.isEmpty()

    /**
     * Replaces the cards with these feed cards in this feed's context. Prompt types get their row
     * cards; PostCard.create picks the class of every other type.
     */
    fun updateCards(cards: List<FeedCard>)
    {
        // Builds a new list in the feed's order and replaces the old one, so an empty input clears
        // the feed.
        items = cards.mapTo(mutableListOf()) { card ->
            when (card.cardType)
            {
                CardType.ADVERTISEMENT_PROMPT -> AdvertisementCard.create(card, provider)
                CardType.DISCOVERY_PROMPT -> DiscoveryCard.create(card, provider)
                else -> PostCard.create(card, provider)
            }
        }
        // Redraws every row, since the whole list changed.
        notifyDataSetChanged()
    }
}
