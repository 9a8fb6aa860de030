/*
 * Parent screen with three member lists of one space. Each is a child list registered under its
 * sort key that loads spaces/<id>/members sorted that way. The companion functions store the
 * arguments. onSetupParent reads the space or its id to register the lists, and onPopulateParent
 * sets the title and picks the starting tab.
 */
package com.syrino.android.views.fragments

import com.syrino.android.R
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.fragments.lists.BaseListParentFragment

/** The members of a space in three tabs: all (1), nearby (2) and newest (3). */
class SpaceMembersFragment : BaseListParentFragment()
{
    private val tabs = listOf("all" to R.string.members_all, "nearby" to R.string.members_nearby, "newest" to R.string.members_newest)

    override fun onSetupParent(onComplete: MNAction)
    {
        // Without a space argument the current network is used. An explicit space_id, set only by
        // the id-based newInstance, takes precedence over the space's own id in the URL.
        val space = getArgumentSafe("space", SpaceInfo.createFromCurrentNetwork())
        val spaceId = getArgumentSafe("space_id", space.spaceId)
        tabs.forEach { (sort, title) ->
            registerList(sort, string(title), GeneralMembersListFragment.MembersList.create("spaces/$spaceId/members?sort=$sort", null, space))
        }
        // The completion callback runs only after all three lists are registered, so switchToChild
        // can find them.
        MNCallback.safeInvoke(onComplete)
    }

    override fun onPopulateParent()
    {
        setTitle(getArgumentSafe("title", ""))
        setTitleLeftBackOrDismiss()
        // The tab argument is 1-based: 2 selects "nearby". A value outside 1 to 3, such as 0 or 5,
        // falls back to "all".
        switchToChild(tabs.getOrElse(getArgumentSafe("tab", 1) - 1) { tabs[0] }.first)
    }

    companion object
    {
        // Opens on the first tab with the space's own title.
        @JvmStatic
        fun newInstance(space: SpaceInfo) = newInstance(space, space.spaceTitle, 1)

        @JvmStatic
        fun newInstance(space: SpaceInfo, title: String, tab: Int) = SpaceMembersFragment().also {
            HackUtil.attachFragmentArgs(it, mapOf("space" to space, "title" to title, "tab" to tab))
        }

        @JvmStatic
        fun newInstance(spaceId: Long, title: String, tab: Int) = SpaceMembersFragment().also {
            HackUtil.attachFragmentArgs(it, mapOf("space_id" to spaceId, "title" to title, "tab" to tab))
        }
    }
}
