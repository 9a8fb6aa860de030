/*
 * Shows one titled list of members: a parent screen that registers a single child list under the
 * key "members". The child, MembersList, either pages through a server path or, when its path is
 * "", replays members handed over already fetched. onSetupParent chooses the path and registers
 * the child before calling onComplete, and onPopulateParent then shows it. The child keeps its own
 * page counter and hasMore flag; each request advances the counter, and resetPagination returns
 * both to their start.
 */
package com.syrino.android.views.fragments

import com.google.gson.reflect.TypeToken
import com.syrino.android.models.component.content.MemberListModel
import com.syrino.android.models.data.MemberList
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.content.MemberListComponent
import com.syrino.android.views.fragments.lists.BaseListChildFragment
import com.syrino.android.views.fragments.lists.BaseListParentFragment

/** One list of members under a title: a member's followers or following, or members fetched before. */
class GeneralMembersListFragment : BaseListParentFragment()
{
    override fun onSetupParent(onComplete: MNAction)
    {
        // Non-null only when fromPreFetchedList supplied the members.
        val prefetched: MemberList? = getArgumentSafe("members", null)
        // Association 1 gives "following"; any other value, including the default 0, gives
        // "followers". For example user 42 with association 1 gives "members/42/following".
        val path = when (getArgumentSafe("association", 0))
        {
            1 -> "members/${getArgumentSafe("user_id", 0L)}/following"
            else -> "members/${getArgumentSafe("user_id", 0L)}/followers"
        }
        // With prefetched members the path is "", so the child shows those members and never makes
        // a request.
        registerList("members", getArgumentSafe("title", ""), MembersList.create(if (prefetched == null) path else "", prefetched))
        // Setup completes at once; nothing here waits on the network.
        MNCallback.safeInvoke(onComplete)
    }

    override fun onPopulateParent()
    {
        setTitle(getArgumentSafe("title", ""))
        setTitleLeftBackOrDismiss()
        // The same key the child was registered under in onSetupParent.
        switchToChild("members")
    }

    /** Members fetched page by page from [path] ("" for a list handed over already fetched). */
    class MembersList : BaseListChildFragment<MemberData>()
    {
        /**
         * An empty path marks a list of members handed over already fetched.
         */
        private val path by lazy { getArgumentSafe("path", "") }
        private val space by lazy { getArgumentSafe("space", SpaceInfo.createFromCurrentNetwork()) }
        private var page = 1
        private var hasMore = true

        override fun needsRefresh() = false

        /**
         * Mirrors hasMore, which the last response or the prefetched branch sets.
         */
        override fun canFetchMore() = hasMore

        /**
         * Puts the list back at page 1 so the next fetch starts over.
         */
        override fun resetPagination()
        {
            page = 1
            hasMore = true
        }

        override fun fetch(onSuccess: MNConsumer<List<MemberData>>, onError: MNConsumer<CommandError>)
        {
            if (path.isEmpty())
            {
                // The prefetched list is delivered in one pass, so no more is asked for.
                hasMore = false
                // Answered on the next loop, as a fetch is: the list asks for more while it binds.
                post { MNCallback.safeInvoke(onSuccess, getArgumentSafe("members", MemberList(listOf())).members) }
                return
            }
            // The path may already carry a query: "members/42/followers" becomes
            // "members/42/followers?page=1&limit=20". page++ uses the current page in the request
            // and then advances it, so the next call asks for page 2.
            val separator = if (path.contains('?')) "&" else "?"
            // The parameterized type makes the response parse as ListData<MemberData>.
            NetworkPresenter.request(this, "GET", "$path${separator}page=${page++}&limit=20", null,
                                     TypeToken.getParameterized(ListData::class.java, MemberData::class.java).type,
                                     MNConsumer<ListData<MemberData>> {
                                         // A totalCountAfter of 0 ends the paging.
                                         hasMore = it.totalCountAfter > 0
                                         MNCallback.safeInvoke(onSuccess, it.items)
                                     }, onError)
        }

        /**
         * Rows start empty; populateListItem fills each one, and its cast holds because every row
         * comes from here.
         */
        override fun createListItem(): BaseComponent<*, *> = MemberListComponent(MemberListModel())

        override fun populateListItem(component: BaseComponent<*, *>, data: MemberData)
        {
            (component as MemberListComponent).model.setMember(data, space).markDirty()
        }

        companion object
        {
            // @JvmOverloads gives Java callers the forms without members or space; the defaults
            // are null and the current network.
            @JvmStatic
            @JvmOverloads
            fun create(path: String, members: MemberList? = null, space: SpaceInfo = SpaceInfo.createFromCurrentNetwork()) =
                MembersList().also { HackUtil.attachFragmentArgs(it, mapOf("path" to path, "members" to members, "space" to space)) }
        }
    }

    companion object
    {
        /** [association] 1 lists whom the member follows, 2 their followers. */
        @JvmStatic
        fun forAssociation(userId: Long, title: String, association: Int) = GeneralMembersListFragment().also {
            // No "members" argument is set, so the parent builds a request path from these values.
            HackUtil.attachFragmentArgs(it, mapOf("user_id" to userId, "title" to title, "association" to association))
        }

        @JvmStatic
        fun fromPreFetchedList(members: MemberList, title: String) = GeneralMembersListFragment().also {
            // No "user_id" is set; the path built from the default 0 goes unused because the
            // prefetched members win.
            HackUtil.attachFragmentArgs(it, mapOf("members" to members, "title" to title))
        }
    }
}
