/*
 * Fallback feed delegate that claims any PostCard and shows a "Can't render" message naming the
 * card's feedData id. Because it matches every item, the delegates checked before it decide which
 * items actually reach it.
 */
package com.syrino.android.views.adapters.feed

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates3.AbsListItemAdapterDelegate
import com.syrino.android.R
import com.syrino.android.extensions.inflate
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.views.ui.CustomTextView

class UnimplementedAdapter : AbsListItemAdapterDelegate<PostCard, PostCard, UnimplementedAdapter.UnimplementedViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): UnimplementedViewHolder {
        return UnimplementedViewHolder(parent.inflate(R.layout.adapter_unimplemented))
    }

    override fun onBindViewHolder(item: PostCard, holder: UnimplementedViewHolder, payloads: MutableList<Any>) {
        // The message is rebuilt on every bind, so a recycled holder always shows the id of the
        // item it currently holds.
        holder.unimplementedTextView.text = "Can't render Item type: ${item.card.feedData.id}"
    }

    override fun isForViewType(item: PostCard, items: MutableList<PostCard>, position: Int): Boolean {
        // Returns true regardless of item, list or position.
        return true
    }

    class UnimplementedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val unimplementedTextView: CustomTextView = itemView.findViewById(R.id.unimplemented_text_view)
    }
}
