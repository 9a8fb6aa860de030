/*
 * Maps a card data object to the composite that displays it, wrapping the card in that composite's
 * model. It can also point an existing composite at a new card. Matching is on the card's runtime
 * class, in the order listed, and a card that matches none falls back to the unimplemented
 * composite. attachCardModel's cast is unchecked, so a card of another type is not caught where it
 * is assigned.
 */
package com.syrino.android.views.component.composite.feed

import com.syrino.android.models.component.content.feed.ArticleCompositeModel
import com.syrino.android.models.component.content.feed.EventCompositeModel
import com.syrino.android.models.component.content.feed.PollHotColdCompositeModel
import com.syrino.android.models.component.content.feed.PollMultipleChoiceCompositeModel
import com.syrino.android.models.component.content.feed.PollPercentageCompositeModel
import com.syrino.android.models.component.content.feed.PostCardCompositeModel
import com.syrino.android.models.component.content.feed.QuickPostCompositeModel
import com.syrino.android.models.component.content.feed.UnimplementedCardModel
import com.syrino.android.models.data.cards.ArticleCard
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.models.data.cards.PollHotColdCard
import com.syrino.android.models.data.cards.PollMultipleChoiceCard
import com.syrino.android.models.data.cards.PollPercentageCard
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.models.data.cards.QuickPostCard

/**
 * Picks the composite that draws a card model, by the card's class (PostCard.create chooses the
 * class from the card type). A card with no composite gets UnimplementedCardComposite.
 */
object PostCardComponentResolver
{
    // Each call builds a fresh composite and model around the card. Because "is" also matches
    // subclasses, a card that subclasses an earlier listed type takes that earlier branch.
    @JvmStatic
    fun createFromCardModel(card: PostCard): PostCardComposite<*, *> = when (card)
    {
        is QuickPostCard -> QuickPostComposite(QuickPostCompositeModel(card))
        is ArticleCard -> ArticleComposite(ArticleCompositeModel(card))
        is EventCard -> EventComposite(EventCompositeModel(card))
        is PollMultipleChoiceCard -> PollMultipleChoiceComposite(PollMultipleChoiceCompositeModel(card))
        is PollHotColdCard -> PollHotColdComposite(PollHotColdCompositeModel(card))
        is PollPercentageCard -> PollPercentageComposite(PollPercentageCompositeModel(card))
        else -> UnimplementedCardComposite(UnimplementedCardModel(card))
    }

    /**
     * Points a composite at another card of the type it was created for.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun attachCardModel(component: PostCardComposite<*, *>, card: PostCard)
    {
        (component.model as PostCardCompositeModel<PostCard>).cardModel = card
    }
}
