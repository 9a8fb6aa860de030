/*
 * Builds a full screen dialog around one ImageView and fills it with a bitmap loaded from the URL
 * that createUsingUrl stores in the arguments. The view exists before the load starts, so the
 * load's callback can set the bitmap on it whenever it arrives.
 */
package com.syrino.android.views.dialogs

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import com.syrino.android.R
import com.syrino.android.presenters.asset.RemoteAsset
import timber.log.Timber

/** An image shown on its own, full screen; a tap closes it. */
class ViewImageDialog : MBDialog()
{
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val image = ImageView(requireContext()).apply {
            id = R.id.view_image
            setBackgroundColor(Color.BLACK)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setOnClickListener { dismiss() }
        }
        val url = arguments?.getString(ARGUMENT_URL)
        // On a failed load the image keeps its black background and a warning is logged, but the
        // dialog stays open and a tap still closes it.
        RemoteAsset.asyncLoadBitmap(this, url, { image.setImageBitmap(it) }, { Timber.w("Image not shown: $url") })
        return Dialog(requireContext(), R.style.FullScreenDialog).apply { setContentView(image) }
    }

    companion object
    {
        private const val ARGUMENT_URL = "url"

        @JvmStatic
        fun createUsingUrl(url: String?) = ViewImageDialog().apply {
            arguments = Bundle().apply { putString(ARGUMENT_URL, url) }
        }
    }
}
