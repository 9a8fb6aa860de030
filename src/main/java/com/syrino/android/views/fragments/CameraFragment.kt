/*
 * Lets the user take or pick a photo and confirm it as an avatar. The camera component captures a
 * bitmap, or the gallery supplies one, and showCapturedBitmap swaps the live camera for a preview
 * with Okay and Cancel title buttons. Cancel goes back to capture through the captureMode toggle.
 * Okay hands the bitmap to onboarding credentials or to the current user, and may commit it to the
 * server behind a loading dialog before navigating back. The components are built in
 * onSetupComponents, and the camera is only initialized later, in onViewCreated.
 */
package com.syrino.android.views.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getDp
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.component.specialized.CameraControlModel
import com.syrino.android.models.component.specialized.CameraModel
import com.syrino.android.models.component.specialized.CameraPreviewModel
import com.syrino.android.models.component.subcomponent.title.IconGutterModel
import com.syrino.android.models.component.subcomponent.title.TextGutterModel
import com.syrino.android.models.data.FileInfo
import com.syrino.android.models.data.User
import com.syrino.android.presenters.callbacks.MNOptional
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.presenters.utils.ExternalServiceHelper
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.generic.DividerComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.component.specialized.CameraComponent
import com.syrino.android.views.component.specialized.CameraControlComponent
import com.syrino.android.views.component.specialized.CameraPreviewComponent
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.fragments.onboarding.Onboarding
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.utils.DialogHelper
import timber.log.Timber

@PopupNavigation
class CameraFragment : FullComponentFragment()
{
    private lateinit var cameraComponent : CameraComponent
    private lateinit var previewComponent : CameraPreviewComponent
    private lateinit var controlComponent : CameraControlComponent
    // When true, the left button leaves the screen instead of returning to capture
    private var captureMode = false
    /**
     * Kept as a field because showCapturedBitmap and onLeftButtonClicked replace its buttons and
     * mark it dirty to redraw.
     */
    private val titleModel = TitleModel.createFor(this).setColorStyle(1)

    /**
     * Passes false as the default, so a fragment built without either factory acts as a
     * non-onboarding session.
     */
    private val isOnboardingMode : Boolean
        get()
        {
            return getArgumentSafe(ARGUMENT_ONBOARDING, false)
        }

    /**
     * Only read on the non-onboarding path, where true means confirming commits the avatar to the
     * server.
     */
    private val isAutoSave : Boolean
        get()
        {
            return getArgumentSafe(ARGUMENT_AUTO_SAVE, false)
        }

    companion object
    {
        private const val ARGUMENT_ONBOARDING = "onboarding_mode"
        private const val ARGUMENT_AUTO_SAVE = "auto_save"

        @JvmStatic
        fun createForOnboarding(): CameraFragment
        {
            val fragment = CameraFragment()
            // Onboarding always turns auto-save off, because its confirm path writes to the
            // onboarding credentials and never reads this flag.
            HackUtil.attachFragmentArgs(fragment, mapOf(
                ARGUMENT_ONBOARDING to true,
                ARGUMENT_AUTO_SAVE to false ))
            return fragment
        }

        @JvmStatic
        @JvmOverloads
        fun createForSession(saveOnBack : Boolean = false): CameraFragment
        {
            val fragment = CameraFragment()
            HackUtil.attachFragmentArgs(fragment, mapOf(
                ARGUMENT_ONBOARDING to false,
                ARGUMENT_AUTO_SAVE to saveOnBack ))
            return fragment
        }
    }

    override fun onSetupComponents()
    {
        TitleComponent(this.titleModel).attachToFragment(this)
        this.addBodyComponent(DividerComponent.spaceDivider(getDp(R.dimen.pixel_80dp)))

        // The media result handler runs after a capture, and onMediaResult expects the model's
        // bitmap to be set by then.
        cameraComponent = CameraComponent(CameraModel()
            .setResultMode(0)
            .setCameraMode(0)
        ).setMediaResultHandler(::onMediaResult)

        this.addBodyComponent(cameraComponent)

        previewComponent = CameraPreviewComponent(CameraPreviewModel())

        this.addBodyComponent(previewComponent)

        // The preview stays hidden until showCapturedBitmap has a bitmap to display.
        previewComponent.model.gone()

        this.addBodyComponent(DividerComponent.spaceDivider40dp())

        controlComponent = CameraControlComponent(CameraControlModel()
            .setShowFlip(AppUtil.hasCameraFront() && AppUtil.hasCameraRear()))
            .setFlipClickedHandler(::onFlipClicked)
            .setPickerClickedHandler(::onPickerClicked)
            .setShutterClickedHandler(::onShutterClicked)
        this.addBodyComponent(controlComponent)

        this.withBodyBackgroundColor(getColor(R.color.grey_1))
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // This runs here rather than in onSetupComponents because the camera needs the view
        // lifecycle owner, which exists only once the view is created.
        cameraComponent.initialize(this.viewLifecycleOwner)
    }

    /**
     * The bitmap is also stored on the camera model because onRightButtonClicked reads it from
     * there, so gallery picks must land there too. The controls are made invisible rather than
     * gone. Clearing captureMode makes the Cancel button return to capture instead of leaving the
     * screen.
     */
    private fun showCapturedBitmap(bitmap : Bitmap)
    {
        this.cameraComponent.model.gone()
        this.controlComponent.model.invisible()
        this.previewComponent.model.show()
        this.cameraComponent.model.setBitmap(bitmap)
        this.previewComponent.model.setBitmap(bitmap)
        this.previewComponent.model.markDirty()
        this.titleModel.setPrimaryRightTextButton(R.string.okay, ::onOkayClicked)
            .setPrimaryLeftTextButton(R.string.cancel, ::onCancelClicked).markDirty()
        this.captureMode = false
    }

    /**
     * When captureMode is true, this leaves the screen. When it is false (preview showing), it
     * discards the photo, restores the back or dismiss button, clears the right button and shows
     * the live camera again.
     */
    private fun onLeftButtonClicked()
    {
        Timber.d("Left Button Clicked")
        if(captureMode)
        {
            AppUtil.hideKeyboard()
            FragmentNavigator.handleBackPressed()
        }
        else
        {
            this.captureMode = true
            this.titleModel.setPrimaryLeftAsBackOrDismiss(this, ::onBackClicked)
                .clearRight().markDirty()
            // The old bitmap is cleared so a stale photo cannot be confirmed after a retake.
            this.cameraComponent.model.show().clearBitmap()
            this.controlComponent.model.show()
            this.previewComponent.model.gone()
            this.previewComponent.model.clearBitmap()
                .markDirty()
        }
    }

    /**
     * Reached only through the Okay button, which exists only after showCapturedBitmap has stored
     * a bitmap. The `!!` below would throw if it were missing.
     */
    private fun onRightButtonClicked()
    {
        Timber.d("Right Button Clicked")
        AppUtil.hideKeyboard()

        if(this.isOnboardingMode)
        {
            Timber.d("Setting Avatar to User Credentials...")
            Onboarding.getUserCredentials().setAvatarBitmap(this.cameraComponent.model.bitmap!!)
            FragmentNavigator.handleBackPressed()
        }
        else
        {
            Timber.d("Setting new User Avatar...")
            User.current().setNewAvatar(this.cameraComponent.model.bitmap!!)
            if(this.isAutoSave)
            {
                Timber.d("...and saving it.")
                LoadingDialog.showDark()
                // The loading dialog is closed on both success and failure. The screen is then
                // left either right away (success) or once the error dialog is dismissed.
                User.current().commitChanges(
                    this,
                    { this.onAvatarSaved() },
                    { this.onSaveError(it) })
            }
            else FragmentNavigator.handleBackPressed()
        }
    }

    private fun onAvatarSaved()
    {
        Timber.d("New Avatar Saved to Server!")
        LoadingDialog.close()
        FragmentNavigator.handleBackPressed()
    }

    private fun onSaveError(error : CommandError)
    {
        Timber.e("Could not save new avatar: " + error.message)
        LoadingDialog.close()
        DialogHelper.showErrorDialog(error.message) { this.onErrorDismissed() }
    }

    private fun onErrorDismissed()
    {
        FragmentNavigator.handleBackPressed()
    }

// region Component Handlers
    private fun onMediaResult(component: CameraComponent)
    {
        // Both captures and gallery picks go through showCapturedBitmap, so both reach the same
        // preview state.
        showCapturedBitmap(component.model.bitmap!!)
    }

    private fun onFlipClicked(@Suppress("UNUSED_PARAMETER") component: CameraControlComponent)
    {
        cameraComponent.model.flipCamera()
            .markDirty()
    }

    private fun onPickerClicked(@Suppress("UNUSED_PARAMETER") component: CameraControlComponent)
    {
        // Nothing happens when the result is empty, is not an image, or cannot be loaded into a
        // bitmap. In those cases the camera view stays as it was.
        ExternalServiceHelper.openPhotoGallery(this, 0)
        { photo: MNOptional<FileInfo> ->
            if(photo.value != null && photo.value!!.isImage)
            {
                val bitmap = AppUtil.loadLocalBitmap(photo.value!!.uri.toString())
                if (bitmap != null)
                {
                    this.showCapturedBitmap(bitmap)
                }
            }
        }
    }

    private fun onShutterClicked(@Suppress("UNUSED_PARAMETER") component: CameraControlComponent)
    {
        cameraComponent.trigger()
    }

    /**
     * Okay and Cancel are title text buttons that reuse the right and left button logic, so both
     * routes behave the same.
     */
    private fun onOkayClicked(@Suppress("UNUSED_PARAMETER") component: TextGutterModel)
    {
        this.onRightButtonClicked()
    }

    private fun onCancelClicked(@Suppress("UNUSED_PARAMETER") component: TextGutterModel)
    {
        this.onLeftButtonClicked()
    }

    /**
     * The back or dismiss button set in onLeftButtonClicked comes here, and while captureMode is
     * true it leaves the screen.
     */
    private fun onBackClicked(@Suppress("UNUSED_PARAMETER") model : IconGutterModel): Boolean
    {
        this.onLeftButtonClicked()
        return true
    }
// endregion
}
