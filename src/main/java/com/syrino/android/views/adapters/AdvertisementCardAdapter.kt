/*
 * Lists the promo cards for the spaces that an advertisement feed card carries, one row per
 * discovery item of that card. The list is read at construction and again on each updateModels,
 * which redraws every row.
 */
package com.syrino.android.views.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syrino.android.R
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.views.holders.NonGroupMemberViewHolder

/**
 * The spaces an advertisement prompt promotes, one promo card each.
 */
class AdvertisementCardAdapter(card: FeedCard) : RecyclerView.Adapter<NonGroupMemberViewHolder>()
{
    private var items: List<SearchResultData> = itemsOf(card)

    fun updateModels(card: FeedCard)
    {
        items = itemsOf(card)
        notifyDataSetChanged()
    }

    /**
     * Returns null for a position outside the list instead of throwing.
     */
    fun getItem(position: Int): SearchResultData? = items.getOrNull(position)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        NonGroupMemberViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.non_member_group_list_item, parent, false), this, true)

    override fun onBindViewHolder(holder: NonGroupMemberViewHolder, position: Int)
    {
        holder.bind(items[position])
    }

    /**
     * A card without discovery data gives an empty list, so the adapter shows no rows instead of
     * failing.
     */
    private fun itemsOf(card: FeedCard): List<SearchResultData> = card.feedData.discovery?.items ?: emptyList()
}
