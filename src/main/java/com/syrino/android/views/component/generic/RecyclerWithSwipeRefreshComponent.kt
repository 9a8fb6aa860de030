package com.syrino.android.views.component.generic

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syrino.android.R
import com.syrino.android.models.component.generic.RecyclerModel
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * A RecyclerComponent inside a pull-to-refresh layout.
 */
class RecyclerWithSwipeRefreshComponent(model: RecyclerModel) : RecyclerComponent(model)
{
    private val refreshLayout: SwipeRefreshLayout get() = rootView as SwipeRefreshLayout

    val isRefreshing: Boolean
        get() = hasRootView() && refreshLayout.isRefreshing

    override fun getLayoutResource(): Int = R.layout.component_recycler_swipe_refresh

    fun setOnRefreshListener(listener: MNConsumer<RecyclerWithSwipeRefreshComponent>): RecyclerWithSwipeRefreshComponent = apply {
        refreshLayout.setOnRefreshListener { listener.accept(this) }
    }

    fun setIsRefreshing(refreshing: Boolean): RecyclerWithSwipeRefreshComponent = apply {
        refreshLayout.isRefreshing = refreshing
    }
}
