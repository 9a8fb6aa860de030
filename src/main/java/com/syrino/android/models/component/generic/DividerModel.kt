package com.syrino.android.models.component.generic

import androidx.annotation.ColorInt
import com.syrino.android.models.component.BaseComponentModel

/**
 * A horizontal gap or line. A weight above 0 makes it take that share of free height.
 */
class DividerModel : BaseComponentModel<DividerModel>()
{
    /** In pixels. */
    var height: Int = 0
        private set
    @ColorInt var color: Int = 0
        private set
    var weight: Float = 0f
        private set

    fun setHeight(px: Int): DividerModel = apply { height = px }

    fun setColor(@ColorInt value: Int): DividerModel = apply { color = value }

    fun setWeight(value: Float): DividerModel = apply { weight = value }
}
