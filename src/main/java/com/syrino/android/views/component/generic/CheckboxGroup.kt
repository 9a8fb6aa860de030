package com.syrino.android.views.component.generic

import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * Check boxes of which at most one is checked: checking one unchecks the others.
 */
class CheckboxGroup(private val boxes: List<CheckBoxComponent>)
{
    private var toggleHandler: MNConsumer<CheckboxGroup>? = null

    init
    {
        boxes.forEach { box -> box.setOnToggleListener { onToggled(it) } }
    }

    fun setToggleHandler(handler: MNConsumer<CheckboxGroup>): CheckboxGroup = apply { toggleHandler = handler }

    fun hasSelection(): Boolean = boxes.any { it.model.isChecked }

    fun isFirstSelected(): Boolean = boxes.firstOrNull()?.model?.isChecked == true

    /** Checks the first box (unchecking the others). */
    fun toggleFirst()
    {
        val first = boxes.firstOrNull() ?: return
        first.model.isChecked = true
        first.model.markDirty()
        onToggled(first)
    }

    private fun onToggled(box: CheckBoxComponent)
    {
        if (box.model.isChecked)
        {
            boxes.filter { it !== box && it.model.isChecked }.forEach { it.model.also { m -> m.isChecked = false }.markDirty() }
        }
        MNCallback.safeInvoke(toggleHandler, this)
    }
}
