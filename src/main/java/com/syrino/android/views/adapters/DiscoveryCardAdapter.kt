/*
 * Fills a row of discovery cards, either from a feed card's discovery group or from items handed
 * over after construction, and opens the tapped item. Each bind sets the edge margins, image,
 * title, subtitle and a click handler. A tap first asks the fragment set by updateFragment whether
 * it may navigate. A space, when given, only supplies the subtitle shown under posts.
 */
package com.syrino.android.views.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrino.android.R
import com.syrino.android.extensions.setMargins
import com.syrino.android.extensions.visible
import com.syrino.android.models.data.BaseDiscovery
import com.syrino.android.models.data.DiscoveryGroup
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.presenters.ContentController
import com.syrino.android.views.fragments.MBFragment
import com.syrino.android.views.fragments.profile.ProfileFragment
import com.syrino.android.views.ui.AsyncImageView

/**
 * A row of discovery cards: members, spaces or posts (a space's welcome posts). A tap opens the
 * member's profile, the space or the post, unless the host screen cannot navigate.
 */
class DiscoveryCardAdapter private constructor() : RecyclerView.Adapter<DiscoveryCardAdapter.CardViewHolder>()
{
    constructor(card: FeedCard) : this()
    {
        updateItems(card)
    }

    /**
     * A row built for a space starts with no items; they arrive through updateModels.
     */
    constructor(space: SpaceInfo) : this()
    {
        this.space = space
    }

    private var space: SpaceInfo? = null
    private var items: List<SearchResultData> = emptyList()
    /**
     * Null until updateFragment runs, and while it is null every tap navigates.
     */
    private var fragment: MBFragment? = null
    private var sideMargin = 0

    fun updateFragment(fragment: MBFragment)
    {
        this.fragment = fragment
    }

    fun updateModels(card: FeedCard)
    {
        updateItems(card)
        notifyDataSetChanged()
    }

    /** The discovery group is the row's header, which the host draws. */
    fun updateModels(discovery: BaseDiscovery, items: List<SearchResultData>)
    {
        this.items = items
        notifyDataSetChanged()
    }

    fun setSideMargins(margin: Float)
    {
        // Truncated to whole pixels, so 16.7 becomes 16.
        sideMargin = margin.toInt()
        notifyDataSetChanged()
    }

    private fun updateItems(card: FeedCard)
    {
        items = card.feedData.discovery?.let { DiscoveryGroup(it).items } ?: emptyList()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_discovery_card, parent, false))

    override fun onBindViewHolder(holder: CardViewHolder, position: Int)
    {
        // With one item, position 0 is also the last index, so that card gets both margins.
        val item = items[position]
        // Only the row's two ends get the side margins.
        holder.itemView.setMargins(
            left = if (position == 0) sideMargin else 0,
            right = if (position == items.lastIndex) sideMargin else 0)

        if (item.isPost)
        {
            holder.image.load(item.post.imageUrl)
            holder.title.text = item.post.title
            holder.subtitle.text = space?.spaceTitle ?: ""
        }
        else
        {
            holder.image.load(item.avatarUrl)
            holder.title.text = item.name
            holder.subtitle.text = item.description
        }
        // Visibility is set on every bind because holders are reused. A post with no space, or a
        // blank description, hides the subtitle.
        holder.subtitle.visible(holder.subtitle.text.isNotBlank())
        // The listener is replaced on each bind, so a recycled card opens the item it now shows.
        holder.itemView.setOnClickListener { open(item) }
    }

    private fun open(item: SearchResultData)
    {
        // Only an explicit false stops navigation. With no fragment, null == false is false and
        // the tap goes through.
        if (fragment?.canNavigate() == false) return
        // Member is tested before post, so an item flagged as both opens a profile.
        when
        {
            item.isMember -> ProfileFragment.createForUser(item.id.toLong()).show()
            item.isPost -> ContentController.selectPostId(item.post.id).go()
            else -> ContentController.selectSpaceInfo(SpaceInfo(item)).go()
        }
    }

    class CardViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val image: AsyncImageView = view.findViewById(R.id.card_image)
        val title: TextView = view.findViewById(R.id.title_textview)
        val subtitle: TextView = view.findViewById(R.id.subtitle_textview)
    }
}
