/*
 * Shows a space's title and two rows that open that space's notifications and membership pages in
 * its web settings. The space comes from the "space" argument that newInstance attaches.
 */
package com.syrino.android.views.fragments.settings

import com.syrino.android.R
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.navigation.PopupNavigation

/** A member's own settings for one space; the pages themselves live in the space's web UI. */
@PopupNavigation
class SpaceManagementFragment : BaseSettingsFragment<SpaceManagementFragment>()
{
    override fun onSetupComponents()
    {
        super.onSetupComponents()
        // Without that argument, a SpaceInfo built from the current network is used.
        val space = getArgumentSafe("space", SpaceInfo.createFromCurrentNetwork())
        setTitle(space.spaceTitle)
        addButton(R.string.notifications) { WebUiNavigator.inSpace(space).settings("notifications").show() }
        addButton(R.string.membership) { WebUiNavigator.inSpace(space).settings("membership").show() }
    }

    companion object
    {
        @JvmStatic
        fun newInstance(space: SpaceInfo) = SpaceManagementFragment().also { HackUtil.attachFragmentArg(it, "space", space) }
    }
}
