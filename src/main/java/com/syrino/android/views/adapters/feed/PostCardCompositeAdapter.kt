package com.syrino.android.views.adapters.feed

import android.view.ViewGroup
import com.hannesdorfmann.adapterdelegates3.AbsListItemAdapterDelegate
import com.syrino.android.extensions.getInflater
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.composite.feed.PostCardComponentResolver
import com.syrino.android.views.component.composite.feed.PostCardComposite
import com.syrino.android.views.holders.ComponentViewHolder

/**
 * Draws the cards of one card class with the composite the resolver picks for it. The composite is
 * built once per holder, from a blank card of that class in the feed's context, and each bind
 * points it at the bound card.
 */
class PostCardCompositeAdapter(
    private val cardClass: Class<out PostCard>,
    private val blankCard: () -> PostCard
) : AbsListItemAdapterDelegate<PostCard, PostCard, ComponentViewHolder<BaseComponent<*, *>>>()
{
    override fun isForViewType(item: PostCard, items: MutableList<PostCard>, position: Int): Boolean
    {
        return cardClass.isInstance(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup): ComponentViewHolder<BaseComponent<*, *>>
    {
        val component = PostCardComponentResolver.createFromCardModel(blankCard())
        // Creating the view also sets the composite up.
        component.createView(parent.getInflater(), parent)
        return component.wrapInVH()
    }

    override fun onBindViewHolder(item: PostCard, holder: ComponentViewHolder<BaseComponent<*, *>>, payloads: MutableList<Any>)
    {
        PostCardComponentResolver.attachCardModel(holder.component as PostCardComposite<*, *>, item)
        holder.component.renderAndPopulate()
    }
}
