/*
 * Adapts a growing list whose rows are drawn by the registered delegates, and adds one trailing
 * loading row while the provider reports more pages. Binding the last item or the loading row
 * calls loadMore. The loading flag allows one page request at a time, until the provider's success
 * or failure callback clears it.
 */
package com.syrino.android.views.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager
import com.syrino.android.providers.InfiniteLoadingProvider

/**
 * A list adapter whose rows come from the adapter delegates in bodyManager, followed by a loading
 * row while the provider has more pages. Binding the last item asks the provider for the next page.
 */
open class MNAdapter<I, L : List<I>>(private val provider: InfiniteLoadingProvider<L>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    val items: MutableList<I> = ArrayList()
    val bodyManager = AdapterDelegatesManager<List<I>>()
    private var loading = false

    val bodyItemCount: Int get() = items.size

    private val showsLoadingRow: Boolean get() = provider.hasMore()

    fun getItemPosition(item: I): Int = items.indexOf(item)

    /**
     * With 3 items and more pages to come, the count is 4 and position 3 is the loading row.
     */
    override fun getItemCount(): Int = items.size + if (showsLoadingRow) 1 else 0

    override fun getItemViewType(position: Int): Int =
        if (position >= items.size) LOADING_VIEW_TYPE else bodyManager.getItemViewType(items, position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == LOADING_VIEW_TYPE) provider.getViewHolder() else bodyManager.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        if (position < items.size) bodyManager.onBindViewHolder(items, position, holder)
        // On an empty list with more pages, binding the loading row at position 0 also starts a
        // fetch.
        if (position >= items.size - 1) loadMore()
    }

    private fun loadMore()
    {
        if (loading || !provider.hasMore()) return
        loading = true
        provider.loadMore(
            { result -> loading = false; provider.onLoadSuccess(result) },
            { error -> loading = false; provider.onLoadFailed(error) })
    }

    companion object
    {
        private const val LOADING_VIEW_TYPE = Int.MAX_VALUE - 1
    }
}
