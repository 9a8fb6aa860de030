/*
 * Hosts three buttons whose taps go to handlers set through chainable setters. The component does
 * no camera work itself. Handlers are read when tapped, so one set after layout still takes
 * effect. Only the flip button's visibility depends on the model.
 */
package com.syrino.android.views.component.specialized

import android.view.View
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.specialized.CameraControlModel
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.component.BaseComponent

/**
 * Gallery, shutter and flip buttons, each reported to its handler.
 */
class CameraControlComponent(model: CameraControlModel) : BaseComponent<CameraControlComponent, CameraControlModel>(model)
{
    private var flipClickedHandler: MNConsumer<CameraControlComponent>? = null
    private var pickerClickedHandler: MNConsumer<CameraControlComponent>? = null
    private var shutterClickedHandler: MNConsumer<CameraControlComponent>? = null

    override fun getLayoutResource() = R.layout.component_camera_control

    override fun onInitializeLayout(view: View)
    {
        // Each tap passes this component to its handler, so the handler can reach the model
        // through it.
        view.findViewById<View>(R.id.flip_button).setOnClickListener { MNCallback.safeInvoke(flipClickedHandler, this) }
        view.findViewById<View>(R.id.picker_button).setOnClickListener { MNCallback.safeInvoke(pickerClickedHandler, this) }
        view.findViewById<View>(R.id.shutter_button).setOnClickListener { MNCallback.safeInvoke(shutterClickedHandler, this) }
    }

    override fun onRenderLayout()
    {
        // Applied in render, so a change to showFlip needs a render pass to appear.
        rootView.findViewById<View>(R.id.flip_button).visible(model.showFlip)
    }

    override fun onPopulateView() {}

    fun setFlipClickedHandler(handler: MNConsumer<CameraControlComponent>): CameraControlComponent = apply { flipClickedHandler = handler }

    fun setPickerClickedHandler(handler: MNConsumer<CameraControlComponent>): CameraControlComponent = apply { pickerClickedHandler = handler }

    fun setShutterClickedHandler(handler: MNConsumer<CameraControlComponent>): CameraControlComponent = apply { shutterClickedHandler = handler }
}
