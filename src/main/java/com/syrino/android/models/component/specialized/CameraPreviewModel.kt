/*
 * Holds one optional bitmap behind a private setter; both mutators return the model itself so
 * calls can be chained.
 */
package com.syrino.android.models.component.specialized

import android.graphics.Bitmap
import com.syrino.android.models.component.BaseComponentModel

/**
 * The captured or picked photo shown for approval.
 */
class CameraPreviewModel : BaseComponentModel<CameraPreviewModel>()
{
    /**
     * Null until setBitmap runs, and null again after clearBitmap.
     */
    var bitmap: Bitmap? = null
        private set

    fun setBitmap(bitmap: Bitmap): CameraPreviewModel = apply { this.bitmap = bitmap }

    fun clearBitmap(): CameraPreviewModel = apply { bitmap = null }
}
