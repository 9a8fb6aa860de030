/*
 * Renders an AdvertisementCard in the feed as a horizontally scrolling strip of advertisement
 * prompts and reports impressions as the strip scrolls. The delegate claims only AdvertisementCard
 * items from a PostCard list. Each holder keeps one RecyclerComponent and one
 * AdvertisementCardAdapter for its lifetime. Binding pushes the card into that adapter, fixes the
 * height, sets a horizontal LinearLayoutManager, attaches a new AdvertisementScrollListener and
 * then renders. The listener tracks direction on scroll-state changes and, on each scroll, passes
 * every visible prompt and its child view to ImpressionsTracker together with that direction and
 * the screen width.
 */
package com.syrino.android.views.adapters.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates3.AbsListItemAdapterDelegate
import com.syrino.android.R
import com.syrino.android.extensions.inflate
import com.syrino.android.models.component.generic.RecyclerModel
import com.syrino.android.models.configs.Config
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.Post
import com.syrino.android.models.data.cards.AdvertisementCard
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.models.json.data.PostData
import com.syrino.android.presenters.impressions.ImpressionsTracker
import com.syrino.android.views.adapters.AdvertisementCardAdapter
import com.syrino.android.views.component.generic.RecyclerComponent
import com.syrino.android.views.utils.ViewHelper

class AdvertisementAdapter : AbsListItemAdapterDelegate<AdvertisementCard, PostCard, AdvertisementAdapter.AdvertisementViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): AdvertisementViewHolder {
        return AdvertisementViewHolder(parent.inflate(R.layout.component_recycler))
    }

    override fun isForViewType(item: PostCard, items: MutableList<PostCard>, position: Int): Boolean {
        return item is AdvertisementCard
    }

    override fun onBindViewHolder(model: AdvertisementCard, holder: AdvertisementViewHolder, payloads: MutableList<Any>) {
        val component = holder.recyclerComponent
        component.setAdapter(holder.adapter)
        // The holder's adapter is reused across binds; updateModels swaps in this card's content
        // instead of building a new adapter.
        holder.adapter.updateModels(model.card)
        // The strip height is fixed from the pixel_370dp dimension resource.
        component.model.setFixedHeight(ViewHelper.getDimen(R.dimen.pixel_370dp))
        // A fresh horizontal layout manager is created on every bind.
        component.setLayoutManager(LinearLayoutManager(holder.recyclerComponent.rootView.context, LinearLayoutManager.HORIZONTAL, false))
        // Each bind creates a new listener, so direction tracking restarts from its initial state
        // for the newly bound card.
        component.setScrollListener(AdvertisementScrollListener(holder))
        component.applySunkEdges()
        component.renderAndPopulate()
    }

    private class AdvertisementScrollListener(private val holder:AdvertisementViewHolder) : RecyclerView.OnScrollListener() {

        // True when the first visible position last moved backwards
        private var scrollingUp = false
        /**
         * -1 means no state change has been seen yet. The first change that reports a position of
         * 0 or more compares as greater, so direction starts as forward with scrollingUp false.
         */
        private var lastFirstVisiblePosition = -1

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val newFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            // Example: if the first visible position moves from 3 to 2, scrollingUp becomes true.
            // Moving from 2 to 2 leaves it unchanged. In this horizontal strip, "up" means toward
            // lower positions.
            if (newFirstVisiblePosition > lastFirstVisiblePosition) {
                scrollingUp = false
            } else if (newFirstVisiblePosition < lastFirstVisiblePosition) {
                scrollingUp = true
            }
            lastFirstVisiblePosition = newFirstVisiblePosition
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
            val deviceWidth = Config.screenWidth
            val adapter = holder.recyclerComponent.adapter as AdvertisementCardAdapter
            // Report an impression for every visible advertisement prompt
            for (i in firstVisiblePosition..lastVisiblePosition) {
                // Skips positions at or past the adapter's item count.
                if (i < adapter.itemCount) {
                    val cardViewModel = adapter.getItem(i)
                    // getChildAt takes an index among attached children, not an adapter position,
                    // so the offset maps positions to children. For example, visible positions 4
                    // to 6 map to children 0 to 2.
                    val cardView = recyclerView.getChildAt(i - firstVisiblePosition)
                    if (cardViewModel != null && cardView != null) {
                        ImpressionsTracker.getInstance().setImpressionForAdvertisementPrompt(cardViewModel, cardView, scrollingUp, deviceWidth)
                    }
                }
            }
        }
    }

    class AdvertisementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val recyclerComponent = RecyclerComponent(RecyclerModel())
        /**
         * Starts with a FeedCard built from a default PostData; the first bind replaces it through
         * updateModels.
         */
        val adapter = AdvertisementCardAdapter(FeedCard(Post(PostData())))

        init {
            // The component is attached to the root of the inflated component_recycler layout.
            recyclerComponent.attachRootView(itemView, LayoutInflater.from(itemView.context))
        }
    }
}
