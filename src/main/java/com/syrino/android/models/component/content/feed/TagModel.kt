package com.syrino.android.models.component.content.feed

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.Tag
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.presenters.callbacks.MNBiConsumer

/**
 * The visible tags of a card, drawn for its contrast style; a tap reports the tag.
 */
class TagModel : BaseComponentModel<TagModel>()
{
    var card: PostCard = PostCard.create()
    var contrastStyle = 0
    var composerMode = false
    var onTagClickListener: ((TagModel, Tag) -> Unit)? = null

    // For Java callers, which pass an MNBiConsumer.
    fun setOnTagClickListener(listener: MNBiConsumer<TagModel, Tag>)
    {
        onTagClickListener = { model, tag -> listener.accept(model, tag) }
    }

    val visibleTags: List<Tag>
        get() = card.tags.filter { it.isVisible && !it.isSpacePlaceholder && !it.isTopicPlaceholder }

    fun signalTagClick(tag: Tag)
    {
        onTagClickListener?.invoke(this, tag)
    }
}
