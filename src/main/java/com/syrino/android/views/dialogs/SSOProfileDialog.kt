package com.syrino.android.views.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.syrino.android.R
import com.syrino.android.models.data.Community

/**
 * On a network whose members sign in through its own sign-in service (SSO), the profile or the
 * email is kept by that service: this tells the member where to change it.
 */
class SSOProfileDialog : MBDialog()
{
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val isProfile = arguments?.getBoolean(ARGUMENT_PROFILE, true) ?: true
        val message = getString(if (isProfile) R.string.sso_profile_managed_template else R.string.sso_email_managed_template,
                                Community.current().name)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.sso_managed_title)
            .setMessage(message)
            .setPositiveButton(R.string.okay) { _, _ -> dismiss() }
            .create()
    }

    companion object
    {
        private const val ARGUMENT_PROFILE = "profile"

        /** [isProfile]: the profile is kept by the service; otherwise the email. */
        @JvmStatic
        fun create(isProfile: Boolean) = SSOProfileDialog().apply {
            arguments = Bundle().apply { putBoolean(ARGUMENT_PROFILE, isProfile) }
        }
    }
}
