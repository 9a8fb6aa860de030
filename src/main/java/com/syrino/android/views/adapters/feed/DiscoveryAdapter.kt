/*
 * Renders a DiscoveryCard as a titled header above a horizontal carousel of its prompt's cards.
 * The header shows the prompt title in its colour. A see-more view is toggled by hasMore(), and
 * when it is shown, DiscoveryViewHelper wires a scroll listener and a click handler to it. Binding
 * then queues edge styling 500 ms later, reuses the holder's DiscoveryCardAdapter with the current
 * fragment and card, sets a horizontal layout manager, and renders.
 */
package com.syrino.android.views.adapters.feed

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates3.AbsListItemAdapterDelegate
import com.syrino.android.R
import com.syrino.android.extensions.inflate
import com.syrino.android.extensions.safePost
import com.syrino.android.models.component.generic.RecyclerModel
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.Post
import com.syrino.android.models.data.cards.DiscoveryCard
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.models.json.data.PostData
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.views.adapters.DiscoveryCardAdapter
import com.syrino.android.views.component.generic.RecyclerComponent
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.ui.MBRecyclerView
import com.syrino.android.views.utils.DiscoveryViewHelper
import com.syrino.android.views.utils.ViewHelper

class DiscoveryAdapter : AbsListItemAdapterDelegate<DiscoveryCard, PostCard, DiscoveryAdapter.DiscoveryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): DiscoveryViewHolder {
        return DiscoveryViewHolder(parent.inflate(R.layout.adapter_discovery))
    }

    override fun isForViewType(item: PostCard, items: MutableList<PostCard>, position: Int): Boolean {
        return item is DiscoveryCard
    }

    override fun onBindViewHolder(model: DiscoveryCard, holder: DiscoveryViewHolder, payloads: MutableList<Any>) {
        val discovery = model.card.prompt
        holder.cardsLabelTextView.text = discovery.title
        holder.cardsLabelTextView.setTextColor(discovery.titleColor)
        // The see-more view is toggled by the same hasMore() test that picks the branch below.
        ViewHelper.toggleViews(discovery.hasMore(), holder.cardsSeeMoreTextView)
        if (discovery.hasMore()) {
            holder.cardsSeeMoreTextView.text = StringUtil.getString(R.string.see_more_arrow)
            // The listener of an earlier bind goes first, so a recycled holder keeps one.
            holder.recyclerComponent.recycler.clearOnScrollListeners()
            DiscoveryViewHelper.addOnScrollListener(holder.cardsTextLayout, holder.recyclerComponent.recycler, holder.cardsSeeMoreTextView)
            DiscoveryViewHelper.addSeeMoreOnClickListener(holder.cardsTextLayout, discovery)
        } else {
            // Listeners are cleared in this branch too, so a holder recycled from a card with more
            // items doesn't keep its scroll listener.
            holder.recyclerComponent.recycler.clearOnScrollListeners()
        }

        // Runs 500 ms later through safePost on the item view. The second argument is true only
        // when the prompt has no more items, so the edge treatment depends on hasMore().
        holder.itemView.safePost({ holder.recyclerComponent.applySunkEdges(false, !discovery.hasMore()) }, 500L)
        holder.recyclerComponent.setAdapter(holder.adapter)
        // The adapter gets whichever fragment FragmentNavigator reports as current at bind time.
        holder.adapter.updateFragment(FragmentNavigator.getCurrentFragment())
        holder.adapter.updateModels(model.card)
        // A new horizontal layout manager is created on each bind.
        holder.recyclerComponent.setLayoutManager(LinearLayoutManager(holder.recyclerComponent.rootView.context, LinearLayoutManager.HORIZONTAL, false))
        holder.recyclerComponent.renderAndPopulate()
    }

    class DiscoveryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val cardsTextLayout = itemView.findViewById<FrameLayout>(R.id.cards_text_layout)
        val cardsLabelTextView = itemView.findViewById<CustomTextView>(R.id.cards_text_view)
        val cardsSeeMoreTextView = itemView.findViewById<CustomTextView>(R.id.cards_see_more_text_view)

        val recyclerComponent = RecyclerComponent(RecyclerModel())
        val adapter = DiscoveryCardAdapter(FeedCard(Post(PostData())))

        init {
            // The component is attached to the inner cards_recycler_view rather than to the whole
            // item view, which also holds the header views found above.
            recyclerComponent.attachRootView(itemView.findViewById<MBRecyclerView>(R.id.cards_recycler_view))
        }
    }

}
