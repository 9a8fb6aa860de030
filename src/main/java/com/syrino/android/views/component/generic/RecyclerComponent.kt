/*
 * Wraps a recycler view so callers can set its adapter, layout manager, scroll listener and
 * decorations before or after the view exists. Each setter stores its value and also applies it at
 * once when a root is held. onInitializeLayout replays the stored values onto a newly attached
 * view. An adapter observer keeps the optional empty-state text in step with the item count.
 */
package com.syrino.android.views.component.generic

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.generic.RecyclerModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.MBRecyclerView

/**
 * A recycler view as a component. Its root may be an MBRecyclerView of a parent's layout
 * (attachRootView) or the component's own layout. A layout with an empty_text view shows the
 * model's empty-state text there while the adapter has no items.
 */
open class RecyclerComponent(model: RecyclerModel) : BaseComponent<RecyclerComponent, RecyclerModel>(model)
{
    /**
     * Values set before the root exists, which onInitializeLayout replays.
     */
    private var pendingAdapter: RecyclerView.Adapter<*>? = null
    private var pendingLayoutManager: RecyclerView.LayoutManager? = null
    private var pendingScrollListener: RecyclerView.OnScrollListener? = null
    private val pendingDecorations = mutableListOf<RecyclerView.ItemDecoration>()
    /**
     * Registered on each adapter that is set; inserts, removals and full changes all re-evaluate
     * the empty-state text.
     */
    private val emptyStateObserver = object : RecyclerView.AdapterDataObserver()
    {
        override fun onChanged() = updateEmptyState()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmptyState()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmptyState()
    }

    /**
     * The root itself when it is an MBRecyclerView; otherwise the child with id recycler in the
     * component's own layout.
     */
    val recycler: MBRecyclerView
        get() = rootView as? MBRecyclerView ?: rootView.findViewById(R.id.recycler)

    /**
     * Before a root exists, this answers from the stored adapter.
     */
    val adapter: RecyclerView.Adapter<*>?
        get() = if (hasRootView()) recycler.adapter else pendingAdapter

    override fun getLayoutResource(): Int = R.layout.component_recycler

    /** A recycler of this component's own layout (the advertisement row's) is taken as the root, not inflated into. */
    override fun attachRootView(container: View, inflater: LayoutInflater): RecyclerComponent =
        if (container is MBRecyclerView) attachRootView(container) else super.attachRootView(container, inflater)

    override fun onInitializeLayout(view: View)
    {
        detachRootViewClickListener()
        pendingLayoutManager?.let { recycler.layoutManager = it }
        pendingAdapter?.let { recycler.adapter = it }
        pendingScrollListener?.let { recycler.addOnScrollListener(it) }
        // Decorations are kept in a list, so every one added before attachment is replayed.
        pendingDecorations.forEach { recycler.addItemDecoration(it) }
    }

    override fun onRenderLayout()
    {
        // A positive fixed height wins over matchParentHeight; with neither set, the height stays
        // as the layout gave it.
        if (model.fixedHeight > 0) rootView.layoutParams?.height = model.fixedHeight
        else if (model.matchParentHeight) rootView.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        updateEmptyState()
    }

    /** A rendered list shows its adapter's rows as they are now. */
    override fun onPopulateView()
    {
        if (hasRootView()) recycler.adapter?.notifyDataSetChanged()
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>): RecyclerComponent = apply {
        // Unregisters the previous adapter so its changes no longer drive the empty-state text.
        pendingAdapter?.unregisterAdapterDataObserver(emptyStateObserver)
        adapter.registerAdapterDataObserver(emptyStateObserver)
        pendingAdapter = adapter
        if (hasRootView()) recycler.adapter = adapter
    }

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager): RecyclerComponent = apply {
        pendingLayoutManager = layoutManager
        if (hasRootView()) recycler.layoutManager = layoutManager
    }

    fun setScrollListener(listener: RecyclerView.OnScrollListener): RecyclerComponent = apply {
        pendingScrollListener = listener
        if (hasRootView()) recycler.addOnScrollListener(listener)
    }

    fun addItemDecoration(decoration: RecyclerView.ItemDecoration): RecyclerComponent = apply {
        pendingDecorations.add(decoration)
        if (hasRootView()) recycler.addItemDecoration(decoration)
    }

    private fun updateEmptyState()
    {
        if (!hasRootView()) return
        val emptyText = rootView.findViewById<TextView>(R.id.empty_text) ?: return
        emptyText.text = model.emptyStateText
        // The text shows only when the model has one and the adapter is missing or empty: with
        // text set and 0 items it is visible, and with 3 items it is hidden.
        emptyText.visible(model.emptyStateText.isNotEmpty() && (adapter?.itemCount ?: 0) == 0)
    }

    fun enableInterceptTouchEvent(enable: Boolean)
    {
        recycler.interceptTouchEvents = enable
    }

    /** Fades the list's start and end edges, each where the list continues past it. */
    fun applySunkEdges(start: Boolean = true, end: Boolean = true)
    {
        recycler.fadeStartEdge = start
        recycler.fadeEndEdge = end
        // The fading-edge flag is on when either edge fades, and invalidate redraws the list with
        // the new edges.
        recycler.isHorizontalFadingEdgeEnabled = start || end
        recycler.invalidate()
    }
}
