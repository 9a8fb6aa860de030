package com.syrino.android.views.fragments

import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.constants.SpaceTypeString
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.HackUtil

/**
 * The spaces to discover in a space (the network when none is given): of one type ("circle",
 * "course", "topic") when given, in the order of a tab (0 all, 1 top, 2 nearby, 3 yours, 4 newest).
 */
open class DiscoveryFragment : SearchResultListFragment()
{
    protected val space: SpaceInfo by lazy { getArgumentSafe("space", SpaceInfo.createFromCurrentNetwork()) }
    protected open val spaceType: String by lazy { getArgumentSafe("space_type", "") }
    private val tab: Int by lazy { getArgumentSafe("tab", 0) }

    override fun getTitle(): String = when (spaceType)
    {
        SpaceTypeString.CIRCLE -> R.string.circles.getString()
        SpaceTypeString.COURSE -> R.string.courses.getString()
        SpaceTypeString.TOPIC  -> R.string.topics.getString()
        else                   -> R.string.discover.getString()
    }

    override fun fetch(page: Int, onSuccess: MNConsumer<ListData<SearchResultData>>, onError: MNConsumer<CommandError>) =
        NetworkPresenter.getSpaces(this, space.spaceId, spaceType.ifEmpty { null }, tab, page, 20, onSuccess, onError)

    companion object
    {
        @JvmStatic
        fun forSpace(space: SpaceInfo): DiscoveryFragment =
            DiscoveryFragment().also { HackUtil.attachFragmentArg(it, "space", space) }

        /** The spaces of one type in the network, on a tab. */
        @JvmStatic
        fun forType(spaceType: String, tab: Int): DiscoveryFragment =
            DiscoveryFragment().also { HackUtil.attachFragmentArgs(it, mapOf("space_type" to spaceType, "tab" to tab)) }
    }
}
