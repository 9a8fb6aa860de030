package com.syrino.android.views.component.generic

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syrino.android.R
import com.syrino.android.models.component.generic.RecyclerModel
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * A RecyclerComponent inside a pull-to-refresh layout, with an empty-state text over the list.
 */
class RecyclerWithSwipeRefreshComponent(model: RecyclerModel) : RecyclerComponent(model)
{
    private val refreshLayout: SwipeRefreshLayout get() = rootView as SwipeRefreshLayout
    private var pendingRefreshListener: MNConsumer<RecyclerWithSwipeRefreshComponent>? = null

    val isRefreshing: Boolean
        get() = hasRootView() && refreshLayout.isRefreshing

    override fun getLayoutResource(): Int = R.layout.component_recycler_swipe_refresh

    override fun onInitializeLayout(view: View)
    {
        super.onInitializeLayout(view)
        // The list sits in a frame with the empty text, so the layout asks the list itself.
        refreshLayout.setOnChildScrollUpCallback { _, _ -> recycler.canScrollVertically(-1) }
        pendingRefreshListener?.let { setOnRefreshListener(it) }
    }

    fun setOnRefreshListener(listener: MNConsumer<RecyclerWithSwipeRefreshComponent>): RecyclerWithSwipeRefreshComponent = apply {
        pendingRefreshListener = listener
        if (hasRootView()) refreshLayout.setOnRefreshListener { listener.accept(this) }
    }

    fun setIsRefreshing(refreshing: Boolean): RecyclerWithSwipeRefreshComponent = apply {
        if (hasRootView()) refreshLayout.isRefreshing = refreshing
    }
}
