package com.syrino.android.views.fragments.about

import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.presenters.utils.HackUtil

/**
 * The about screen of a circle, course or network: header, join / request / paid actions, the
 * about card (network details for a network, member count for other spaces), welcome posts and
 * the manage card.
 */
class AboutSpaceFragment : BaseAboutFragment<AboutSpaceFragment>()
{
    companion object
    {
        @JvmStatic
        fun create(space: SpaceInfo): AboutSpaceFragment =
            AboutSpaceFragment().also { HackUtil.attachFragmentArg(it, BaseAboutFragment.ARGUMENT_SPACE, space) }
    }

    override fun onSetupComponents()
    {
        super.onSetupComponents()
        setupHeader(null)
        addAboutCard(true, if (space.isNetwork) 0 else 1, 2, 3)
        addWelcomePostsCard()
        addManageCard()
    }
}
