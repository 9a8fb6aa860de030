package com.syrino.android.views.fragments.settings

import com.syrino.android.R
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.User
import com.syrino.android.presenters.App
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.views.navigation.PopupNavigation

/** Deactivates the user's account in this network, once they tick that they understand. */
@PopupNavigation
class SettingsLeaveFragment : BaseSettingsFragment<SettingsLeaveFragment>()
{
    override fun onSetupComponents()
    {
        super.onSetupComponents()
        setTitle(R.string.deactivate_my_account)
        addText(getStringTemplate(R.string.leave_network_description_template, Community.current().name))
        addCheckboxAndButton(R.string.confirm_leave_network, R.string.deactivate_my_account,
                             { onDone -> App.leaveNetwork(this) { MNCallback.safeInvoke(onDone) } })
    }

    companion object
    {
        /** Null when the user may not leave (a host, or a network that does not allow it). */
        @JvmStatic
        fun create(): SettingsLeaveFragment? = if (User.current().shouldBeAllowedNetworkLeave()) SettingsLeaveFragment() else null
    }
}
