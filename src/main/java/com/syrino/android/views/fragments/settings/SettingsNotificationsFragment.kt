/*
 * Lists two rows, push and email, each opening the matching notifications page of the current
 * network's web settings.
 */
package com.syrino.android.views.fragments.settings

import com.syrino.android.R
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.navigation.PopupNavigation

/** The network's notification settings (push and email); the pages live in the web UI. */
@PopupNavigation
class SettingsNotificationsFragment : BaseSettingsFragment<SettingsNotificationsFragment>()
{
    /**
     * super runs first, so the margins and the title header exist before the title and rows are
     * set.
     */
    override fun onSetupComponents()
    {
        super.onSetupComponents()
        setTitle(R.string.notifications)
        addButton(R.string.push_notifications) { WebUiNavigator.inNetwork().settings("notifications/push").show() }
        addButton(R.string.email_notifications) { WebUiNavigator.inNetwork().settings("notifications/email").show() }
    }

    companion object
    {
        @JvmStatic
        fun create() = SettingsNotificationsFragment()
    }
}
