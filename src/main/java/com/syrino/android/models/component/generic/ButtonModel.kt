package com.syrino.android.models.component.generic

import androidx.annotation.StringRes
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.BaseComponentModel

/**
 * A button's title. Its click goes to the model's click handler.
 */
class ButtonModel : BaseComponentModel<ButtonModel>()
{
    var title: String = ""
    /** 0 the regular button, 1 the small one. */
    var size: Int = 0
        private set

    fun setTitle(text: String?): ButtonModel = apply { title = text ?: "" }

    fun setTitle(@StringRes res: Int): ButtonModel = setTitle(getString(res))

    fun setSize(size: Int): ButtonModel = apply { this.size = size }
}
