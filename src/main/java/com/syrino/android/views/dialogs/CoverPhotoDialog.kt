package com.syrino.android.views.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.models.data.FileInfo
import com.syrino.android.models.data.User
import com.syrino.android.presenters.callbacks.MNOptional
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.presenters.utils.ExternalServiceHelper
import timber.log.Timber

/**
 * Picks a new cover photo for the member's profile, from the photo library or the camera. The
 * photo is kept as the member's new background until the profile is saved.
 */
class CoverPhotoDialog : MBDialog()
{
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        // The dialog stays open while the gallery or camera runs: the photo comes back to it.
        val context = requireContext()
        val padding = resources.getDimensionPixelSize(R.dimen.shell_dialog_padding)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { setText(R.string.cover_photo) })
            addView(Button(context).apply {
                setText(R.string.photo_library)
                setOnClickListener { ExternalServiceHelper.openPhotoGallery(this@CoverPhotoDialog, { onPhotoChosen(it) }) }
            })
            addView(Button(context).apply {
                setText(R.string.take_photo)
                setOnClickListener { ExternalServiceHelper.openCameraToTakePhoto(this@CoverPhotoDialog, { onPhotoChosen(it) }) }
            })
            addView(Button(context).apply {
                setText(R.string.cancel)
                setOnClickListener { dismiss() }
            })
        }
        return Dialog(context).apply { setContentView(root) }
    }

    private fun onPhotoChosen(photo: MNOptional<FileInfo>)
    {
        val file = photo.value
        if (file != null && !file.isEmpty())
        {
            val bitmap = AppUtil.loadLocalBitmap(file.uri.toString())
            if (bitmap != null) User.current().newBackground = bitmap
            else Timber.w("Cover photo could not be read: ${file.name}")
        }
        dismiss()
    }
}
