package com.syrino.android.views.fragments.about

import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.presenters.utils.HackUtil

/** The about screen of a topic: header with its more menu, follow button and follower count. */
class AboutTopicFragment : BaseAboutFragment<AboutTopicFragment>()
{
    companion object
    {
        @JvmStatic
        fun create(space: SpaceInfo): AboutTopicFragment =
            AboutTopicFragment().also { HackUtil.attachFragmentArg(it, BaseAboutFragment.ARGUMENT_SPACE, space) }
    }

    /** Topics belong to the network they are viewed in. */
    val owningSpace: SpaceInfo by lazy { SpaceInfo.createFromCurrentNetwork() }

    override fun onSetupComponents()
    {
        super.onSetupComponents()
        setupHeader(null)
        addAboutCard(true, 1)
    }
}
