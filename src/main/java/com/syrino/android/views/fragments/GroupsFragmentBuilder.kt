package com.syrino.android.views.fragments

import com.syrino.android.models.constants.SpaceTypeString

/** The lists of the network's circles (type 0) and courses (type 1), opened on a tab. */
object GroupsFragmentBuilder
{
    @JvmStatic
    fun newGroupsFragment(type: Int, tab: Int): MBFragment =
        DiscoveryFragment.forType(if (type == 1) SpaceTypeString.COURSE else SpaceTypeString.CIRCLE, tab)
}
