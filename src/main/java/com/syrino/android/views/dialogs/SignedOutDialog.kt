package com.syrino.android.views.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.syrino.android.R

/** Tells the member that the session expired; dismissing it leads to sign-in (App.beginSessionExpired). */
class SignedOutDialog : MBDialog()
{
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.signed_out_title)
            .setMessage(R.string.signed_out_message)
            .setPositiveButton(R.string.okay) { _, _ -> dismiss() }
            .create()
}
