package com.syrino.android.views.fragments.lists

import android.content.Intent
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates3.AbsListItemAdapterDelegate
import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.getInflater
import com.syrino.android.models.component.generic.RecyclerModel
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.providers.InfiniteLoadingProvider
import com.syrino.android.views.adapters.LoadingViewHolder
import com.syrino.android.views.adapters.MNAdapter
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.generic.RecyclerWithSwipeRefreshComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.holders.ComponentViewHolder
import com.syrino.android.views.utils.DialogUtil
import com.syrino.android.views.widgets.SpaceDecoration

import timber.log.Timber

/**
 * The goal of this fragment is to eliminate the need for creating adapters within under
 * the base fragment UI. It should be specified as a concrete class as such:
 * <br>
 * class ConcreteListFragment : BaseListChildFragment<MyDataType>()
 *
 * @param T The type of data for this list.
 */
@Suppress("UNCHECKED_CAST")
abstract class BaseListChildFragment<T>
    : FullComponentFragment()
    , InfiniteLoadingProvider<List<T>> {

//**********************************************************
// region: Properties
//**********************************************************

    private val recyclerComponent: RecyclerWithSwipeRefreshComponent =
            RecyclerWithSwipeRefreshComponent(RecyclerModel())

    /**
     * Lazy, so it is built on first use, holding the fragment it calls back into for creating and
     * populating rows.
     */
    private val listAdapter by lazy { ListAdapter(this) }

    /**
     * Read in onSetupComponents, after construction, so a subclass override is already in effect.
     */
    open fun getEmptyText(): String = ""

    /** 1dp is the standard spacing between items. */
    protected open val itemSpacingDp: Int = getDp(R.dimen.pixel_1dp)

//**********************************************************
// endregion: Properties
//**********************************************************

//**********************************************************
// region: Abstract Methods
//**********************************************************

    /**
     * Override this method in order to return the list component you want to be
     * instantiated.
     * <br>
     * Note: [BaseComponent] generic info has been ignored at this time since it's not
     * critical to know.
     */
    protected abstract fun createListItem(): BaseComponent<*, *>

    /**
     * Override this to define what to render in the corresponding list item
     * that was generated before.
     * <br>
     * Note: the given component is the one returned by [createListItem].
     */
    protected abstract fun populateListItem(component: BaseComponent<*, *>, data: T)

    /** Override this method to notify the fragment when we need to refresh the list. */
    protected abstract fun needsRefresh(): Boolean

    /** Override this method to reset the pagination logic. */
    protected abstract fun resetPagination()

    /** @return true if we know we can fetch more content. */
    protected abstract fun canFetchMore(): Boolean

    /** Override this method to define fetch logic! */
    protected abstract fun fetch(onSuccess: MNConsumer<List<T>>,
                                 onError: MNConsumer<CommandError>)

//**********************************************************
// endregion: Abstract Methods
//**********************************************************

//**********************************************************
// region: Lifecycle
//**********************************************************

    override fun onSetupComponents() {
        recyclerComponent.apply {
            setAdapter(listAdapter)
            setLayoutManager(LinearLayoutManager(this@BaseListChildFragment.context))
            // The spacing comes from itemSpacingDp, so subclasses can change it by overriding that
            // property.
            addItemDecoration(SpaceDecoration(itemSpacingDp, true))
            setOnRefreshListener { onPullToRefresh(this@BaseListChildFragment, it) }

            model.apply {
                setMatchParentHeight(true)
                setEmptyStateText(this@BaseListChildFragment.getEmptyText())
            }

            /* Always render the recycler view, even if data is not available. */
            addBodyComponent(this)
        }
    }

    override fun onRender() {

    }

//**********************************************************
// endregion: Lifecycle
//**********************************************************

//**********************************************************
// region: Callbacks
//**********************************************************

    private fun onPullToRefresh(owner: BaseListChildFragment<T>,
                                refreshComponent: RecyclerWithSwipeRefreshComponent) {
        Timber.d("Refreshing List (Pull To Refresh)")
        // Pull to refresh always forces, bypassing needsRefresh.
        owner.refreshList(force = true)
    }

//**********************************************************
// endregion: Callbacks
//**********************************************************

//**********************************************************
// region: Infinite Loading
//**********************************************************
    override fun loadMore(onSuccess: MNConsumer<List<T>>, onFailure: MNConsumer<CommandError>) {
        fetch(onSuccess, onFailure)
    }

    /**
     * No more pages while a refresh is running, so an infinite-loading page is never appended to a
     * list that is about to be cleared.
     */
    override fun hasMore(): Boolean = canFetchMore() && !recyclerComponent.isRefreshing

    override fun onLoadSuccess(result: List<T>) {
        /* Add result to the current list and notify. */
        listAdapter.apply {
            items.addAll(result)
            notifyDataSetChanged()
        }
    }

    override fun onLoadFailed(failure: CommandError) {
        DialogUtil.showError(failure)
    }

    /**
     * The loading row is built with the recycler's own context.
     */
    override fun getViewHolder(): RecyclerView.ViewHolder {
        return LoadingViewHolder(recyclerComponent.rootView.context)
    }

//**********************************************************
// endregion: Infinite Loading
//**********************************************************

//**********************************************************
// region: Interface Methods
//**********************************************************

    /* Child fragments are not shown on their own, only inside a list container. */
    override fun show() {
        Timber.w("Attempted to show child fragment outside of list container UI!")
    }

    override fun onUpdateFragmentView(intent: Intent) {
        super.onUpdateFragmentView(intent)

        // Rebinds every row after the base update.
        listAdapter.notifyDataSetChanged()
    }

//**********************************************************
// endregion: Interface Methods
//**********************************************************

//**********************************************************
// region: Public Methods
//**********************************************************

    override fun canScrollUp(): Boolean =
            recyclerComponent.recycler.canScrollVertically(-1)

    /**
     * A positive direction checks scrolling toward the end of the list; canScrollUp uses -1 for
     * the start.
     */
    override fun canScrollDown(): Boolean =
            recyclerComponent.recycler.canScrollVertically(1)

    /**
     * Refreshes the list content by resetting the pagination and doing a fresh fetch.
     * The current data is cleared once the fetch succeeds.
     *
     * @param force refresh even when [needsRefresh] returns false.
     */
    @JvmOverloads
    fun refreshList(force: Boolean = false) {
        // Without a forced request and with nothing to refresh, only the refresh indicator is
        // stopped; pagination and items stay as they are.
        if (!needsRefresh() && !force) {
            recyclerComponent.setIsRefreshing(false)
            return
        }

        resetPagination()
        // Only switched on when it is not already on, for example when the refresh started from a
        // pull gesture.
        if (!recyclerComponent.isRefreshing) recyclerComponent.setIsRefreshing(true)

        fetch(onSuccess = { onRefreshSuccess(this, it) },
                onError = { onRefreshFailure(this, it) })
    }

    /**
     * Clears before delegating so a refresh replaces the list; any subclass override of
     * onLoadSuccess runs here too, starting from an empty list.
     */
    private fun onRefreshSuccess(owner: BaseListChildFragment<T>, result: List<T>) {
        owner.recyclerComponent.setIsRefreshing(false)
        owner.listAdapter.apply {
            items.clear()
            owner.onLoadSuccess(result)
        }
    }

    private fun onRefreshFailure(owner: BaseListChildFragment<T>, error: CommandError) {
        owner.recyclerComponent.setIsRefreshing(false)
        owner.onLoadFailed(error)
    }

    /**
     * Shortcut to just calling notifyDataSetChanged() on the adapter.
     */
    fun refreshListAdapter() = listAdapter.notifyDataSetChanged()

    /** This is a shortcut to get the number of items the adapter has. */
    protected val itemsCount: Int
        get() = listAdapter.itemCount

    /** This is a shortcut to get the number of body items of the adapter. */
    protected val bodyItemsCount: Int
        get() = listAdapter.bodyItemCount

    /**
     * Null while refreshing, since the current items are about to be replaced, and null on an
     * empty list.
     */
    protected val firstItem: T?
        get() = if (recyclerComponent.isRefreshing) null
        else if (listAdapter.items.isEmpty()) null
        else listAdapter.items.first()

    protected val lastItem: T?
        get() = if (recyclerComponent.isRefreshing) null
        else if (listAdapter.items.isEmpty()) null
        else listAdapter.items.last()

    /**
     * Method invalidates only a single element in the list. This is more performant than
     * invalidating the entire list.
     */
    protected fun notifyItemChanged(item: T) {
        listAdapter.apply {
            notifyItemChanged(getItemPosition(item))
        }
    }

    protected fun removeItem(item: T) {
        listAdapter.apply {
            items.apply {
                // The position is looked up before removal, while the item is still in the list,
                // so the removal notice points at its old row.
                val position = getItemPosition(item)
                remove(item)
                notifyItemRemoved(position)
            }
        }
    }

//**********************************************************
// endregion: Public Methods
//**********************************************************

//**********************************************************
// region: Inner Classes
//**********************************************************

    private class ListAdapter<T>(fragment: BaseListChildFragment<T>)
        : MNAdapter<T, List<T>>(fragment) {

        private class FragmentItemDelegate<T>(val fragment: BaseListChildFragment<T>)
            : AbsListItemAdapterDelegate<T, T, ComponentViewHolder<BaseComponent<*, *>>>() {

            override fun onCreateViewHolder(parent: ViewGroup)
                    : ComponentViewHolder<BaseComponent<*, *>> {
                // Each view holder gets its own component from createListItem; populateListItem
                // later receives that same instance.
                return fragment.createListItem().apply {
                    createView(parent.getInflater(), parent)
                }.wrapInVH()
            }

            override fun onBindViewHolder(dataModel: T & Any, holder: ComponentViewHolder<BaseComponent<*, *>>, payload: MutableList<Any?>) {
                holder.component.apply {
                    fragment.populateListItem(this, dataModel)

                    /* Mark the model dirty so the populated component gets rendered again. */
                    model.markDirty()
                }
            }

            /**
             * A single delegate handles every body item, so all rows share the component type
             * built by createListItem.
             */
            override fun isForViewType(item: T & Any, items: MutableList<T>, position: Int)
                    : Boolean = true
        }

        init {
            // The delegate is registered on the body manager, so it covers body items only.
            bodyManager.addDelegate(FragmentItemDelegate(fragment))
        }
    }

//**********************************************************
// endregion: Inner Classes
//**********************************************************
}
