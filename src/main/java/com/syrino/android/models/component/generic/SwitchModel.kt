package com.syrino.android.models.component.generic

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * A title with an on/off control: a plain switch, or a text toggle when both toggle texts are set.
 */
class SwitchModel : BaseComponentModel<SwitchModel>()
{
    var title: CharSequence = ""
    /** 0 to 3, from small grey to large white text. */
    var titleStyle = 0
    var isToggled = false
    var hideToggle = false
    var toggledOnText = ""
    var toggledOffText = ""
    /** Lets links in the title be followed. */
    var clickableLinks = false

    private var toggleHandler: MNConsumer<SwitchModel>? = null
    private var titleClickHandler: MNConsumer<SwitchModel>? = null

    fun hasToggleText(): Boolean = toggledOnText.isNotEmpty() && toggledOffText.isNotEmpty()

    fun hasClickableLinks(): Boolean = clickableLinks

    fun setOnToggleHandler(handler: MNConsumer<SwitchModel>): SwitchModel = apply { toggleHandler = handler }

    fun setOnTitleClickHandler(handler: MNConsumer<SwitchModel>): SwitchModel = apply { titleClickHandler = handler }

    fun signalToggleClick() = MNCallback.safeInvoke(toggleHandler, this)

    fun signalTitleClick() = MNCallback.safeInvoke(titleClickHandler, this)
}
