package com.syrino.android.models.component.specialized

import com.syrino.android.models.component.BaseComponentModel

/**
 * The camera's buttons; the flip button shows only on devices with both cameras.
 */
class CameraControlModel : BaseComponentModel<CameraControlModel>()
{
    var showFlip = false
        private set

    fun setShowFlip(show: Boolean): CameraControlModel = apply { showFlip = show }
}
