package com.syrino.android.models.component.specialized

import android.graphics.Bitmap
import com.syrino.android.models.component.BaseComponentModel

/**
 * The camera's settings and its last capture. Camera mode 0 is the front camera, 1 the rear one;
 * result mode 0 is a still photo.
 */
class CameraModel : BaseComponentModel<CameraModel>()
{
    var resultMode = 0
        private set
    var cameraMode = 0
        private set
    var bitmap: Bitmap? = null
        private set

    fun setResultMode(mode: Int): CameraModel = apply { resultMode = mode }

    fun setCameraMode(mode: Int): CameraModel = apply { cameraMode = mode }

    fun flipCamera(): CameraModel = apply { cameraMode = if (cameraMode == 0) 1 else 0 }

    fun setBitmap(bitmap: Bitmap): CameraModel = apply { this.bitmap = bitmap }

    fun clearBitmap(): CameraModel = apply { bitmap = null }
}
