/*
 * Drives the android.hardware.Camera API. It opens the camera facing the model's mode, shows its
 * preview on the layout's SurfaceView, and releases it when the surface is destroyed or the owner
 * stops. Three paths call the same startPreview: the surface callbacks, the lifecycle observer
 * registered by initialize, and a render pass that finds the open camera's mode out of date.
 * startPreview always closes first, so at most one camera is held. trigger decodes the captured
 * photo into the model and then notifies the handler.
 */
package com.syrino.android.views.component.specialized

import android.graphics.BitmapFactory
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.syrino.android.R
import com.syrino.android.models.component.specialized.CameraModel
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.component.BaseComponent
import timber.log.Timber

/**
 * Live preview of the model's camera on a surface. The camera is held while the owner is started
 * and reopened when the model flips it; trigger() takes a still photo into the model.
 */
@Suppress("DEPRECATION")
class CameraComponent(model: CameraModel) : BaseComponent<CameraComponent, CameraModel>(model)
{
    private var camera: Camera? = null
    /**
     * -1 means no camera is open. Otherwise it holds the model.cameraMode the open camera was
     * chosen for.
     */
    private var openedMode = -1
    /**
     * True between the owner's ON_START and ON_STOP. Render reopens the camera only while this is
     * set.
     */
    private var started = false
    private var mediaResultHandler: MNConsumer<CameraComponent>? = null

    override fun getLayoutResource() = R.layout.component_camera

    override fun onInitializeLayout(view: View)
    {
        view.findViewById<SurfaceView>(R.id.camera_surface).holder.addCallback(object : SurfaceHolder.Callback {
            // Both creation and a change close the camera and reopen it from scratch.
            override fun surfaceCreated(holder: SurfaceHolder) = startPreview()
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = startPreview()
            override fun surfaceDestroyed(holder: SurfaceHolder) = closeCamera()
        })
    }

    override fun onRenderLayout()
    {
        // Example: the model flips from mode 1 to 0 while started; openedMode is still 1, so the
        // front camera is opened. Before the owner starts, nothing happens.
        if (started && openedMode != model.cameraMode) startPreview()
    }

    override fun onPopulateView() {}

    /**
     * Without this call, started is never set, so only the surface callbacks open the camera and a
     * mode flip during render is ignored.
     */
    fun initialize(owner: LifecycleOwner)
    {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event)
            {
                Lifecycle.Event.ON_START -> { started = true; startPreview() }
                Lifecycle.Event.ON_STOP -> { started = false; closeCamera() }
                else -> {}
            }
        })
    }

    fun setMediaResultHandler(handler: MNConsumer<CameraComponent>): CameraComponent
    {
        mediaResultHandler = handler
        return this
    }

    fun trigger()
    {
        // Does nothing while no camera is open. If the buffer is null or cannot be decoded, it
        // returns without touching the model or the handler.
        camera?.takePicture(null, null) { data, _ ->
            val bitmap = data?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return@takePicture
            model.setBitmap(bitmap)
            MNCallback.safeInvoke(mediaResultHandler, this)
        }
    }

    private fun startPreview()
    {
        closeCamera()
        // Mode 0 means the front camera. Any other value means the back camera.
        val facing = if (model.cameraMode == 0) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        val info = Camera.CameraInfo()
        // getCameraInfo fills info in place for each id. If no camera has that facing, it returns
        // with the camera closed and openedMode still -1.
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull { Camera.getCameraInfo(it, info); info.facing == facing } ?: return
        try
        {
            camera = Camera.open(id).apply {
                setPreviewDisplay(rootView.findViewById<SurfaceView>(R.id.camera_surface).holder)
                startPreview()
            }
            // Recorded only after the preview starts. A failed open leaves -1, so the next render
            // while started tries again.
            openedMode = model.cameraMode
        }
        catch (e: Exception)
        {
            Timber.w(e, "Could not open the camera")
            // Releases a camera that opened but then failed in setPreviewDisplay or startPreview.
            closeCamera()
        }
    }

    private fun closeCamera()
    {
        camera?.release()
        camera = null
        openedMode = -1
    }
}
