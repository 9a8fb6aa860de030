/*
 * Keeps a vertical list of rows that the user builds, followed by a single add button. Each row is
 * a split container: the factory supplies the left side, and a remove icon sits on the right. The
 * button is added during setup and every row is inserted before it, so the button stays last and
 * the item count is the size minus one. A click adds and focuses a row up to the model's optional
 * maximum. Filling the list gives the button its disabled style, and any removal restores the
 * normal style. Callers can visit each row's left component, fill the list to a count, or wait
 * until no row is busy.
 */
package com.syrino.android.views.component.generic

import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.getDrawable
import com.syrino.android.extensions.paint
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.generic.ListCreatorContainerModel
import com.syrino.android.models.component.generic.SplitContainerModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.callbacks.MNResult
import com.syrino.android.presenters.utils.ParallelExecutor
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.BaseCompositeComponent
import com.syrino.android.views.ui.IconView

class ListCreatorContainerComponent<T: BaseComponent<*, *>>(
        model: ListCreatorContainerModel,
        private var itemCreatorFactory: MNResult<T>
): BaseCompositeComponent<ListCreatorContainerComponent<T>, ListCreatorContainerModel>(model)
{
    private val addButton = ButtonComponent(ButtonModel())

    override fun onSetupComponents() {
        addButton.setStyle(ButtonStyle.FILL_NETWORK)
        addButton.model
                .setTitle(R.string.add_new_link)
                .setOnClickHandler{ onAddButtonClicked(it) }

        addComponent(addButton)
    }

    override fun onRenderLayout() {
    }

    override fun onPopulateView() {
    }

    /**
     * With a maximum set, a click at the limit only shows the model's toast text; otherwise a row
     * is added and its left component is focused. The model is signalled after every click, even
     * when no row was added.
     */
    private fun onAddButtonClicked(button: ButtonModel) {
        if(model.hasMaxSize())
        {
            if(itemCount >= model.maxSize)
            {
                ToastUtil.showNeutral(model.maxItemReachedText)
            }
            else
            {
                addItem()
                lastItem.requestFocus()
            }
        }
        else
        {
            addItem()
            lastItem.requestFocus()
        }
        model.signalNewButtonClicked()
    }

    @Suppress("UNCHECKED_CAST")
    fun iterateOnItems(action: MNConsumer<T>) {
        components.forEach {
            if (it is SplitContainerComponent) {
                val view = it.getLeftComponent() as T
                action.accept(view)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun iterateOnItemsIndexed(action: MNBiConsumer<Int, T>) {
        // The index is the position among all components; because the button is last, rows receive
        // 0 up to itemCount - 1.
        components.forEachIndexed { index: Int, baseComponent: BaseComponent<*, *> ->
            if(baseComponent is SplitContainerComponent) {
                val view = baseComponent.getLeftComponent() as T
                action.accept(index, view)
            }
        }
    }

    /**
     * Returns true for an empty list, because no row can clear the flag.
     */
    fun areAllItemsIdle(): Boolean {
        var isIdle = true
        iterateOnItems { if(it.model.isBusy) isIdle = false }
        return isIdle
    }

    /**
     * Adds one parallel task for each row that is busy when this is called. Each task registers a
     * busy handler that removes itself on its first call and then completes the task. When no row
     * is busy, onIdle runs at once, before this method returns.
     */
    fun waitForIdle(onIdle: MNAction) {
        val executor = ParallelExecutor()
        iterateOnItems { item ->
            if(item.model.isBusy) {
                executor.addTask(ParallelExecutor.ParallelTask("Waiting for idle", false) { action, _ ->
                    val handler: MNConsumer<Boolean> = object: MNConsumer<Boolean> {
                        override fun accept(isBusy: Boolean) {
                            item.model.removeOnBusyHandler(this)
                            action.run()
                        }
                    }
                    item.model.addOnBusyHandler(handler)
                })
            }
        }

        if(executor.isNotEmpty) {
            executor.execute(onIdle, {
                onIdle.run()
            })
        }
        else
        {
            onIdle.run()
        }
    }

    /**
     * Clamps the target to maxSize, then grows or shrinks to it. For example, with maxSize 5,
     * count 8 and 2 rows, totalCount is 5 and diff is 3, so three rows are added. The callback
     * then runs for every row, existing ones included.
     */
    fun prePopulate(count: Int, callback: MNBiConsumer<Int, T>) {
        val totalCount = if(model.hasMaxSize()) Math.min(count, model.maxSize) else count
        val diff = Math.abs(totalCount - itemCount)

        if(itemCount < totalCount)
        {
            for(i in 0 until diff) {
                addItem()
            }
        }
        else if(itemCount > totalCount)
        {
            for(i in 0 until diff) {
                // lastIndex - 1 is the last row, because the button sits at lastIndex; rows are
                // therefore removed from the end.
                removeComponent(lastIndex - 1)
            }
            addButton.setStyle(ButtonStyle.FILL_NETWORK)
        }

        iterateOnItemsIndexed{ position, view ->
            callback.accept(position, view)
        }
    }

    private fun addItem() {
        // At the limit this call does nothing, so callers need not check the size first.
        if(!model.hasMaxSize() || itemCount < model.maxSize) {
            val model = SplitContainerModel()
            val itemContainer = SplitContainerComponent(model)
            itemContainer.setVerticalAlignment(0)
            itemContainer.model.setColumnWidth(2)

            itemContainer.setLeftComponent(itemCreatorFactory.run())

            val remove = ViewComponent(IconView(rootView.context)).apply {
                withLeftMarginRes(R.dimen.pixel_8dp)
                wrappedView.apply {
                    setIconSize(16)
                    background = getDrawable(R.drawable.rounded_rectangle_4dp_fill)
                    background.paint(R.color.white_alpha15)
                    setImageResource(R.drawable.close_16)
                    paint(R.color.white)
                    val padding = getDp(R.dimen.pixel_14dp)
                    setPadding(padding, padding, padding, padding)
                }
                // The local item model shadows the component's own model here
                this.model.setOnClickHandler { onRemoveItemClicked(itemContainer, it) }
            }
            itemContainer.setRightComponent(remove)

            // Inserting at lastIndex, which is the button's current index, pushes the button down
            // one place and keeps it last.
            addComponent(itemContainer, lastIndex)

            // FILL_NETWORK_DISABLED is set once the list is full; removing a row sets FILL_NETWORK again.
            if(this.model.hasMaxSize() && itemCount == this.model.maxSize)
            {
                addButton.setStyle(ButtonStyle.FILL_NETWORK_DISABLED)
            }
        }
    }

    /**
     * Removing a row always leaves the list below its maximum, so the add button is re-enabled
     * without a size check.
     */
    private fun onRemoveItemClicked(splitComponent: SplitContainerComponent, removeButton: Any) {
        removeComponent(splitComponent)
        addButton.setStyle(ButtonStyle.FILL_NETWORK)
    }

    // The add button is always the last component, so it is not counted as an item
    private val itemCount: Int
        get() = size() - 1

    /**
     * This is the add button's index whenever at least the button is present.
     */
    private val lastIndex: Int
        get() = size() - 1

    /**
     * Expects at least one row; it is read only straight after addItem in the click handler.
     */
    @Suppress("UNCHECKED_CAST")
    private val lastItem: T
        get() = (components[lastIndex - 1] as SplitContainerComponent).getLeftComponent() as T
}
