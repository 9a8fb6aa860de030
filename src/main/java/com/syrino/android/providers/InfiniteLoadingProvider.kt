package com.syrino.android.providers

import androidx.recyclerview.widget.RecyclerView
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError

/**
 * Feeds an MNAdapter page by page: the adapter asks for more when its last item shows, while
 * hasMore holds, and shows getViewHolder's row meanwhile. T is one page of results.
 */
interface InfiniteLoadingProvider<T>
{
    fun loadMore(onSuccess: MNConsumer<T>, onFailure: MNConsumer<CommandError>)

    fun hasMore(): Boolean

    fun onLoadSuccess(result: T)

    fun onLoadFailed(failure: CommandError)

    fun getViewHolder(): RecyclerView.ViewHolder
}
