/*
 * Puts model.bitmap into the preview ImageView on each populate pass and does no layout or styling
 * work. A new bitmap appears only after populate runs again.
 */
package com.syrino.android.views.component.specialized

import android.view.View
import android.widget.ImageView
import com.syrino.android.R
import com.syrino.android.models.component.specialized.CameraPreviewModel
import com.syrino.android.views.component.BaseComponent

/**
 * Shows the model's photo.
 */
class CameraPreviewComponent(model: CameraPreviewModel) : BaseComponent<CameraPreviewComponent, CameraPreviewModel>(model)
{
    override fun getLayoutResource() = R.layout.component_camera_preview

    override fun onInitializeLayout(view: View) {}

    override fun onRenderLayout() {}

    override fun onPopulateView()
    {
        rootView.findViewById<ImageView>(R.id.preview_image).setImageBitmap(model.bitmap)
    }
}
