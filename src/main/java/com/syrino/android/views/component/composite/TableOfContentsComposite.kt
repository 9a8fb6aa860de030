/*
 * Shows a scrollable list of menu items in a recycler, with an optional custom header row and an
 * optional progress button row ahead of the items, and a see-more button below. The adapter works
 * out row count and row types each time it is asked, from whether a header is set and from
 * model.showCurrentProgress. So an adapter position equals the item index plus the number of
 * leading rows. Menu item content comes from the pre-render listener, which gets each item
 * component and its item index before the component is rendered on attach. notifyChanges keeps
 * model.itemCount and the adapter in step when items are added or removed.
 */
package com.syrino.android.views.component.composite

import android.view.ViewGroup
import androidx.annotation.IntDef
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.inflater
import com.syrino.android.models.component.composite.TableOfContentsModel
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.generic.MenuItemModel
import com.syrino.android.models.component.generic.ProgressButtonModel
import com.syrino.android.models.component.generic.RecyclerModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.CourseContent
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.BaseCompositeComponent
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.MenuItemComponent
import com.syrino.android.views.component.generic.ProgressButtonComponent
import com.syrino.android.views.component.generic.RecyclerComponent
import com.syrino.android.views.component.generic.RecyclerWithSwipeRefreshComponent
import com.syrino.android.views.holders.ComponentViewHolder
import kotlin.annotation.AnnotationRetention

/**
 * When useSwipeRefreshLayout is false the recycler has no pull-to-refresh, so the refresh listener
 * and setIsRefreshing have no effect.
 */
class TableOfContentsComposite(
    model: TableOfContentsModel,
    useSwipeRefreshLayout: Boolean = true
) : BaseCompositeComponent<TableOfContentsComposite, TableOfContentsModel>(model) {
    companion object {
        /**
         * Read once when the companion is first initialised. It is applied as the left and right
         * margin of every menu item row while the progress row is shown, and 0 is used otherwise.
         */
        val MENU_ITEMS_OPTIONAL_SIDE_MARGIN = getDp(R.dimen.component_progress_button_margin)

        @IntDef(
            BackgroundStyle.NONE,
            BackgroundStyle.LIGHT
        )
        /**
         * Source retention means the IntDef only guides lint checks on arguments such as the one
         * to setBackgroundStyle; at run time the style is a plain Int.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class BackgroundStyle {
            companion object {
                const val NONE = 0
                const val LIGHT = 1
            }
        }
    }

    /**
     * Never added as a child component; it appears only as a recycler row, and the adapter creates
     * that row's view into this same instance.
     */
    private val progressButton = ProgressButtonComponent(ProgressButtonModel())
        .withBottomMarginRes(R.dimen.pixel_20dp)
    private val recycler = if (useSwipeRefreshLayout) {
        RecyclerWithSwipeRefreshComponent(RecyclerModel())
    } else {
        RecyclerComponent(RecyclerModel())
    }
    private val seeMoreButton = ButtonComponent.create(R.string.see_more_arrow, ButtonStyle.SEE_MORE)

    /**
     * A header shifts every later adapter position by one, so changing it after the list is shown
     * leaves counts and types out of step until the adapter is notified.
     */
    private var recyclerHeader: BaseComponent<*, *>? = null
    private var headerVisibilityListener: MNConsumer<Boolean>? = null
    private var onItemPreRenderListener: MNBiConsumer<MenuItemComponent, Int>? = null
    private var refreshListener: MNConsumer<TableOfContentsComposite>? = null

    /**
     * Only stored here; it takes effect at the next onRenderLayout.
     */
    @BackgroundStyle private var backgroundStyle = BackgroundStyle.NONE

    override fun onSetupComponents() {
        // Only the recycler and the see-more button become children; the header and progress
        // button live inside the recycler as rows.
        clearAllComponents()
        addComponent(recycler)
        addComponent(seeMoreButton)

        val layoutManager = LinearLayoutManager(rootView.context)

        // Only the swipe-refresh variant offers this hook. The lambda reads refreshListener when a
        // refresh happens, so the listener may be set after setup.
        getRecyclerWithSwipeRefresh()?.setOnRefreshListener {
            refreshListener?.accept(this)
        }

        recycler.setAdapter(MenuItemAdapter(this))
            .setLayoutManager(layoutManager)
            .setScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (!hasRecyclerHeader() || headerVisibilityListener == null) {
                        return
                    }

                    // Reports true while position 0 is the first visible row; when a header is
                    // set, that row is the header.
                    headerVisibilityListener!!.accept(layoutManager.findFirstVisibleItemPosition() == 0)
                }
            })
    }

    override fun onRenderLayout() {
        when(backgroundStyle) {
            BackgroundStyle.NONE -> {
                rootView.background = null
            }
            BackgroundStyle.LIGHT -> {
                rootView.setBackgroundColor(getColor(R.color.grey_8))
            }
        }

        // Hidden when progress is off and rendered only when it is on, since its row is absent
        // from the list otherwise.
        progressButton.model.toggleGone(!model.showCurrentProgress)
        if (model.showCurrentProgress) {
            progressButton.renderAndPopulate()
        }

        recycler.renderAndPopulate()
        seeMoreButton.model.toggleGone(!model.showSeeMore)
    }

    override fun onPopulateView() {}

    fun setBackgroundStyle(
        @BackgroundStyle style: Int
    ) = apply {
        backgroundStyle = style
    }

    fun hasRecyclerHeader(): Boolean {
        return recyclerHeader != null
    }

    fun setRecyclerHeader(component: BaseComponent<*, *>) = apply {
        recyclerHeader = component
    }

    fun setHeaderVisibilityListener(listener: MNConsumer<Boolean>) = apply {
        headerVisibilityListener = listener
    }

    fun setProgressButtonStyle(style: Int) = apply {
        progressButton.setStyle(style)
    }

    fun setProgressButtonClickListener(handler: MNConsumer<ProgressButtonComponent>) = apply {
        progressButton.setOnClickListener { handler.accept(it) }
    }

    fun getProgressButtonModel(): ProgressButtonModel = progressButton.model

    fun setOnItemPreRenderListener(preRenderListener: MNBiConsumer<MenuItemComponent, Int>) = apply {
        this.onItemPreRenderListener = preRenderListener
    }

    fun setSeeMoreClickListener(
        handler: MNConsumer<ButtonComponent>
    ) = apply {
        seeMoreButton.setOnClickListener { handler.accept(it) }
    }

    /**
     * Follows View.canScrollVertically: a negative direction checks upward scrolling and a
     * positive one checks downward.
     */
    fun canScroll(direction: Int): Boolean {
        return recycler.recycler.canScrollVertically(direction)
    }

    fun setOnRefreshListener(listener: MNConsumer<TableOfContentsComposite>) = apply {
        this.refreshListener = listener
    }

    fun setIsRefreshing(isRefreshing: Boolean) = apply {
        getRecyclerWithSwipeRefresh()?.setIsRefreshing(isRefreshing)
    }

    /**
     * Positions in result are item indices, shifted past the leading rows before the adapter is
     * notified. Example: with a header set and progress shown, adding range 3..5 grows itemCount
     * by 3, start becomes 5, rows 5 to 7 are inserted and row 4 is rebound.
     */
    fun notifyChanges(result: CourseContent.AnimationResult) {
        val count = result.positionRange.count()
        if (result.isAddition) {
            model.itemCount += count
            // Before layout only the count changes; the adapter reads it when first laid out.
            if (isLayoutInitialized) {
                var start = result.positionRange.first
                if (hasRecyclerHeader()) {
                    ++start
                }
                if (model.showCurrentProgress) {
                    ++start
                }
                recycler.adapter?.notifyItemRangeInserted(start, count)
                // Rebinds the row just above the change so it is redrawn against its new
                // neighbours.
                recycler.adapter?.notifyItemChanged(start - 1)
            }
        } else {
            model.itemCount -= result.positionRange.count()
            if (isLayoutInitialized) {
                var start = result.positionRange.first
                if (hasRecyclerHeader()) {
                    ++start
                }
                if (model.showCurrentProgress) {
                    ++start
                }
                recycler.adapter?.notifyItemRangeRemoved(start, count)
                // As with additions, the row just above the removed range is rebound.
                recycler.adapter?.notifyItemChanged(start - 1)
            }
        }
    }

    private fun getRecyclerWithSwipeRefresh(): RecyclerWithSwipeRefreshComponent? {
        return recycler as? RecyclerWithSwipeRefreshComponent
    }

    /**
     * Views are created and bound through ComponentViewHolder. Binding only sets margins and runs
     * the pre-render listener; the render itself happens when the view attaches.
     */
    @Suppress("UNCHECKED_CAST")
    private class MenuItemAdapter(
        private val owner: TableOfContentsComposite
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        companion object {
            const val CUSTOM_HEADER = 0
            const val PROGRESS_CARD_HEADER = 1
            const val MENU_ITEM = 2
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return createComponentViewHolder(parent, viewType)
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
        ) {
            bindItem(holder as ComponentViewHolder<BaseComponent<*, *>>, position)
        }

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            renderOnAttach(holder as ComponentViewHolder<BaseComponent<*, *>>)
        }

        /**
         * Example: a header alone gives CUSTOM_HEADER then MENU_ITEM, and progress alone gives
         * PROGRESS_CARD_HEADER then MENU_ITEM. Both together give CUSTOM_HEADER, then
         * PROGRESS_CARD_HEADER, then menu items from position 2.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> {
                    when {
                        owner.hasRecyclerHeader() -> {
                            CUSTOM_HEADER
                        }
                        owner.model.showCurrentProgress -> {
                            PROGRESS_CARD_HEADER
                        }
                        else -> {
                            MENU_ITEM
                        }
                    }
                }
                1 -> {
                    when {
                        owner.hasRecyclerHeader() && owner.model.showCurrentProgress -> {
                            PROGRESS_CARD_HEADER
                        }
                        else -> {
                            MENU_ITEM
                        }
                    }
                }
                else -> {
                    MENU_ITEM
                }
            }
        }

        /**
         * Example: 10 items with a header and progress shown give 12 rows.
         */
        override fun getItemCount(): Int {
            var count = owner.model.itemCount
            if (owner.hasRecyclerHeader()) {
                ++count
            }
            if (owner.model.showCurrentProgress) {
                ++count
            }
            return count
        }

        fun createComponentViewHolder(parent: ViewGroup, viewType: Int): ComponentViewHolder<BaseComponent<*, *>> {
            return when (viewType) {
                CUSTOM_HEADER -> {
                    // Header and progress rows inflate their views into the single component the
                    // owner holds, not into a new one.
                    owner.recyclerHeader!!.createView(parent.inflater, parent)
                    ComponentViewHolder(owner.recyclerHeader!!)
                }
                PROGRESS_CARD_HEADER -> {
                    owner.progressButton.createView(parent.inflater, parent)
                    ComponentViewHolder(owner.progressButton)
                }
                else -> {
                    // Each menu row gets a fresh component, with its title capped at three lines.
                    val component = MenuItemComponent(MenuItemModel())
                    component.createView(parent.inflater, parent)
                    component.setTitleMaxLines(3)
                    ComponentViewHolder(component)
                }
            }
        }

        fun bindItem(holder: ComponentViewHolder<BaseComponent<*, *>>, i: Int) {
            // Header and progress rows need nothing at bind time; they are rendered on attach.
            when (getItemViewType(i)) {
                MENU_ITEM -> {
                    val component = holder.component as MenuItemComponent

                    // Set on every bind because a recycled holder may keep a margin from an
                    // earlier state.
                    val margin =
                        if (owner.model.showCurrentProgress) MENU_ITEMS_OPTIONAL_SIDE_MARGIN
                        else 0
                    component.withLeftMargin(margin)
                        .withRightMargin(margin)

                    // Runs before renderOnAttach renders the component, so the listener can fill
                    // the model for the item index, which is i less the leading rows.
                    owner.onItemPreRenderListener?.accept(component, toDataPosition(i))
                }
            }
        }

        fun renderOnAttach(holder: ComponentViewHolder<BaseComponent<*, *>>) {
            // Rendering happens here, after bindItem, so each row is drawn with the model values
            // set while binding.
            holder.component.renderAndPopulate()
            super.onViewAttachedToWindow(holder)
        }

        // Maps an adapter position to the menu item index, skipping header rows
        private fun toDataPosition(position: Int) = when {
            // Example: with a header and progress shown, adapter position 7 maps to item 5.
            owner.hasRecyclerHeader() && owner.model.showCurrentProgress -> position - 2
            owner.hasRecyclerHeader() || owner.model.showCurrentProgress -> position - 1
            else -> position
        }
    }
}
