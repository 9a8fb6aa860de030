package com.syrino.android.models.component.generic

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * A list the user grows with an Add button, up to maxSize items (0 for no limit).
 */
class ListCreatorContainerModel : BaseComponentModel<ListCreatorContainerModel>()
{
    var maxSize: Int = 0
    /** Shown when Add is pressed on a full list. */
    var maxItemReachedText: String = ""

    private var newButtonHandler: MNConsumer<ListCreatorContainerModel>? = null

    fun hasMaxSize(): Boolean = maxSize > 0

    fun setOnNewButtonClickHandler(handler: MNConsumer<ListCreatorContainerModel>): ListCreatorContainerModel =
        apply { newButtonHandler = handler }

    fun signalNewButtonClicked() = MNCallback.safeInvoke(newButtonHandler, this)
}
