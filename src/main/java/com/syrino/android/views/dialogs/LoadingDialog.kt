/*
 * Builds a dialog with a transparent, dimmed window that holds only a centred spinner. The one
 * showing instance is tracked in a companion field. showDark creates and shows a dialog only when
 * none is tracked, close dismisses and forgets it, and isShowing reports whether the field is set.
 */
package com.syrino.android.views.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.syrino.android.views.navigation.FragmentNavigator
import timber.log.Timber

/** The app-wide loading spinner over a dimmed screen: one at a time, closed from anywhere. */
class LoadingDialog : MBDialog()
{
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val context = requireContext()
        val spinner = ProgressBar(context).apply { isIndeterminate = true }
        val root = FrameLayout(context).apply {
            addView(spinner, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                      FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        return Dialog(context).apply {
            setContentView(root)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setDimAmount(0.6f)
        }
    }

    companion object
    {
        private var current: LoadingDialog? = null

        @JvmStatic
        fun showDark()
        {
            // A call while one is already tracked is ignored, so nested callers share one spinner.
            if (current != null) return
            Timber.d("Showing Loading Dialog")
            current = LoadingDialog().also {
                // Shown with dismissing disabled, so it stays up until close is called.
                it.enableDismiss(false)
                FragmentNavigator.showDialog(it)
            }
        }

        @JvmStatic
        fun close()
        {
            current?.dismiss()
            // Cleared so the next showDark opens a new dialog.
            current = null
        }

        @JvmStatic
        fun isShowing(): Boolean = current != null
    }
}
