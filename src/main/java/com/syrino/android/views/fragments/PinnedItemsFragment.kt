/*
 * Shows a paginated list that holds either saved posts or the pinned items of one pinned type in a
 * space, chosen by the "list_type" argument that the companion factories set. The arguments are
 * read through lazy delegates, so space, pinnedType and listType resolve on first use, after the
 * factory has attached the Bundle. The inner adapter fetches pages from NetworkPresenter, maps
 * each SearchResultData to a row kind in getItemViewType, and binds it with the matching holder.
 * Fetch callbacks set hasFetched, update the empty-state text and stop pull-to-refresh. The
 * adapter's item list is handed to AppModel in onCreateView and withdrawn in onDestroy.
 */
package com.syrino.android.views.fragments

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syrino.android.R
import com.syrino.android.extensions.dp
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.extensions.inflater
import com.syrino.android.extensions.setMargins
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.FeedContext
import com.syrino.android.models.data.Post
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.models.global.AppModel
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.models.utils.MoreMenuResult
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.providers.PostProviderContext
import com.syrino.android.utils.DirtyFeedUtils
import com.syrino.android.views.adapters.PaginatedRecyclerViewAdapter
import com.syrino.android.views.callbacks.FeedInterface
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.holders.GroupMemberViewHolder
import com.syrino.android.views.holders.NonGroupMemberViewHolder
import com.syrino.android.views.holders.TopicViewHolder
import com.syrino.android.views.navigation.FeedNavigation
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.populators.FeedCardPopulator
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.ui.SpinnerView
import com.syrino.android.views.utils.DialogUtil
import java.io.Serializable
import org.apache.commons.lang3.StringUtils
import timber.log.Timber

@FeedNavigation
class PinnedItemsFragment: MBFragment(), PostProviderContext, FeedInterface
{
    // View-type codes returned by getItemViewType and switched on when creating and binding
    // holders; INVALID and TOPIC both fall into the else branches, which create and bind a
    // TopicViewHolder.
    @Retention(AnnotationRetention.SOURCE)
    annotation class ItemType
    {
        companion object
        {
            const val INVALID          = 0
            const val POST             = 1
            const val GROUP_MEMBER     = 2
            const val GROUP_NON_MEMBER = 3
            const val TOPIC            = 4
        }
    }

    // Stays false until the first fetch succeeds or fails; until then onResume leaves the
    // empty-state text untouched, so it is not judged against a list that was never loaded.
    private var hasFetched: Boolean = false

    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var emptyListTextView: CustomTextView
    private lateinit var recyclerView: RecyclerView

    // Created with the fragment instance rather than with its view, so its items outlive a
    // recreated view.
    private val adapter                   : RecyclerViewAdapter = RecyclerViewAdapter()
    // The second argument to each getArgumentSafe call is the fallback for keys the factory did
    // not put, e.g. createForSavedPosts sets no "space" or "pinned_type".
    private val spaceLazy                 = lazy { getArgumentSafe("space", SpaceInfo.createFromCurrentNetwork()) }
    private val listTypeLazy              = lazy { getArgumentSafe("list_type", ListType.PINNED_ITEMS) }
    private val pinnedTypeLazy            = lazy { getArgumentSafe("pinned_type", "") }
    private val titleModel                = TitleModel.createFor(this).setColorStyle(1)
    // One-shot handlers keyed by request id; registering the same id again replaces the earlier
    // handler.
    private val fragmentResultHandlers    = mutableMapOf<String, MNBiConsumer<String, Serializable?>>()

    private val refreshListener = SwipeRefreshLayout.OnRefreshListener { refreshFeed() }

    private val space: SpaceInfo by spaceLazy
    private val pinnedType: String by pinnedTypeLazy
    private val listType: Int by listTypeLazy

    override fun getContainerTitleModel(): TitleModel
    {
        return titleModel
    }

    override fun getFeedContext() = FeedContext.PINNED

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val root = inflater.inflate(R.layout.filtered_posts_fragment, container, false)

        refreshLayout = root.findViewById(R.id.pull_refresh_layout)
        recyclerView = root.findViewById(R.id.recyclerview)
        emptyListTextView = root.findViewById(R.id.empty_textview)

        val title = TitleComponent(titleModel)

        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(CustomItemDecoration())

        // The same list object is later passed to the remove call in onDestroy, so the two calls
        // must stay paired.
        AppModel.getInstance().addDiscoveryResultsToUpdateModelsList(adapter.items)

        // Saved posts use a fixed string; pinned lists fill the template with the raw pinnedType.
        emptyListTextView.text = when (isForSavedPosts)
        {
            true -> R.string.no_saved_posts.getString()
            else -> R.string.no_pinned_template.getStringTemplate(pinnedType)
        }

        // For a network space the title is only the capitalized type, e.g. "events" becomes
        // "Events"; other spaces combine type and space title in a template and cut the result to
        // 40 characters.
        val titleString = if (isForSavedPosts)
            R.string.saved_posts.getString()
        else
        {
            val type = StringUtils.capitalize(pinnedType)
            when
            {
                space.isNetwork -> type
                // Long space titles are cut down to 40 characters
                else            -> StringUtil.truncateTextWithEllipsis(
                                        R.string.filtered_feed_title_template.getStringTemplate(type, space.spaceTitle),
                                        40)
            }
        }

        // Tapping the title jumps the list back to its first row; markDirty follows setTitle so
        // the header picks up the new text.
        titleModel.setTitle(titleString) {
            Timber.d("Title Clicked")
            recyclerView.scrollToPosition(0)
        }.markDirty()
        title.attachToFragment(this, root.findViewById(R.id.top_bar_layout))

        refreshLayout.setOnRefreshListener(refreshListener)

        return root
    }

    private val isForSavedPosts: Boolean
        get() = listType == ListType.SAVED_POSTS

    override fun onResume()
    {
        super.onResume()

        // Set on every resume because another screen may have changed the shared feed context in
        // the meantime.
        AppModel.getInstance().feedContext = FeedContext.PINNED
        adapter.notifyDataSetChanged()

        // Skipped before any fetch has finished, since an empty list would then only mean nothing
        // is loaded yet.
        if (hasFetched)
        {
            updateEmptyView()
        }
    }

    override fun onDestroy()
    {
        // Withdraws the list registered in onCreateView before the base class tears down.
        AppModel.getInstance().removeDiscoveryResultsFromUpdateModelsList(adapter.items)
        super.onDestroy()
    }

    override fun onUpdateFragmentView(intent: Intent)
    {
        super.onUpdateFragmentView(intent)
        adapter.notifyDataSetChanged()
    }

    override fun onFragmentResult(requestId: String, result: Serializable?)
    {
        // Results with no registered handler are ignored; a handled id is removed after the call,
        // so each registration fires at most once.
        if (fragmentResultHandlers.containsKey(requestId))
        {
            Timber.d("Forwarding Request Result [$requestId] to Registered Handler")
            MNCallback.safeInvoke(fragmentResultHandlers[requestId], requestId, result)
            fragmentResultHandlers.remove(requestId)
        }
    }

    override fun isViewAvailable(): Boolean
    {
        return isVisible
    }

    override fun onMoreButtonClicked(cardModel: PostCard)
    {
        // Action 1 rebinds all rows, 3 removes the card only in the saved-posts list, 4 does
        // nothing, 6 opens a new PostFragment, 7 and 8 remove the card in either list, and any
        // other value goes to DirtyFeedUtils.refreshFeedIfNeeded.
        DialogUtil.showRootMoreMenu(cardModel) { result: MoreMenuResult ->
            when (result.menuAction)
            {
                1 -> adapter.notifyDataSetChanged()
                3 -> if (isForSavedPosts) removeCard(cardModel.card)
                4 -> {}
                6 -> FragmentNavigator.showFragment(PostFragment.create())
                7, 8 -> removeCard(cardModel.card)
                else -> DirtyFeedUtils.refreshFeedIfNeeded(this)
            }
        }
    }

    override fun onCommentButtonClicked(cardModel: PostCard)
    {
        // Opens the selected card with a new comment already started.
        ContentController.selectCard(cardModel.card)
            .withStartNewComment()
            .go()
    }

    override fun enableScrollParentInterceptTouchEvent(enable: Boolean)
    {
        // The flag is inverted: enable = true lets the parent intercept touches again by clearing
        // the disallow request.
        recyclerView.requestDisallowInterceptTouchEvent(!enable)
    }

    override fun getContentContainerHeight(): Int
    {
        return recyclerView.height
    }

    // Linear scan that matches each row's id against the card's feedId and refreshes only the
    // first match, e.g. a match at index 2 calls notifyItemChanged(2); no match leaves the list
    // untouched.
    override fun notifyItemChanged(item: PostCard)
    {
        var i = 0
        val items: List<SearchResultData> = adapter.items
        val size = items.size
        while (i < size)
        {
            if (items[i].id == item.card.feedId)
            {
                adapter.notifyItemChanged(i)
                return
            }

            i++
        }
    }

    override fun notifyDataSetChanged()
    {
        adapter.notifyDataSetChanged()
    }

    override fun registerFragmentResultHandler(requestId: String, callback: MNBiConsumer<String, Serializable?>)
    {
        Timber.d("Registering Fragment Result Handler: $requestId")
        fragmentResultHandlers[requestId] = callback
    }

    // Both detail-background hooks are no-ops for this list.
    override fun setDetailBackgroundImage(url: String) {}

    override fun setDetailBackgroundColor(color: Int) {}

    override fun fetchFeed()
    {
        adapter.fetchMoreItems()
    }

    // The spinner is hidden before refresh and shown again by the fetch callbacks.
    override fun refreshFeed()
    {
        adapter.showSpinner(false)
        adapter.refresh()
    }

    override fun isRefreshing(): Boolean
    {
        return refreshLayout.isRefreshing
    }

    private fun updateEmptyView()
    {
        // Shows the empty text only when the adapter holds no items.
        emptyListTextView.visible(adapter.items.isEmpty())
    }

    // Removes the matching row, redraws the whole list and re-checks the empty state, so deleting
    // the last card reveals the empty text.
    private fun removeCard(card: FeedCard)
    {
        adapter.removeItem(card)
        adapter.notifyDataSetChanged()
        updateEmptyView()
    }

    private inner class RecyclerViewAdapter : PaginatedRecyclerViewAdapter()
    {
        /**
         * Post rows wrap the search result's post in a Post and then a FeedCard before binding;
         * membership and topic rows bind the raw item or its topic.
         */
        override fun onBindPaginatedViewHolder(holder: ViewHolder, position: Int)
        {
            when (getItemViewType(position))
            {
                ItemType.POST             ->
                {
                    val searchResult = items[position]
                    val cardPost = searchResult.post
                    val post = Post(cardPost)
                    val data = FeedCard(post)

                    (holder as PostViewHolder).bind(data)
                }
                ItemType.GROUP_MEMBER     ->
                {
                    (holder as GroupMemberViewHolder).bind(items[position])
                }
                ItemType.GROUP_NON_MEMBER ->
                {
                    (holder as NonGroupMemberViewHolder).bind(items[position])
                }
                else               ->
                {
                    (holder as TopicViewHolder).bind(items[position].topic)
                }
            }
            // Posted to the view's queue so the margins are reset after the holder's own binding
            // has run.
            holder.itemView.post { holder.itemView.setMargins(top = 0, bottom = 0) }
        }

        public override fun onCreateViewHolder(group: ViewGroup, i: Int): ViewHolder
        {
            return createPaginatedViewHolder(group, i)
        }

        /**
         * Each view type gets its own layout; INVALID and TOPIC fall to the else branch and get a
         * topic layout that is given this fragment's space.
         */
        fun createPaginatedViewHolder(parent: ViewGroup, i: Int): ViewHolder
        {
            val inflater = parent.inflater
            return when (i)
            {
                ItemType.GROUP_MEMBER     ->
                {
                    val memberGroupView = inflater.inflate(R.layout.member_group_list_item, parent, false)
                    GroupMemberViewHolder(memberGroupView, adapter, true)

                }
                ItemType.GROUP_NON_MEMBER ->
                {
                    val nonMemberGroupView =
                        inflater.inflate(R.layout.non_member_group_list_item, parent, false)
                    NonGroupMemberViewHolder(nonMemberGroupView, adapter, true)
                }
                ItemType.POST             ->
                {
                    val postView = inflater.inflate(R.layout.filtered_post_item, parent, false)
                    PostViewHolder(postView)
                }
                else               ->
                {
                    val topicView = inflater.inflate(R.layout.topics_list_item, parent, false)
                    TopicViewHolder(topicView, adapter, space)
                }
            }
        }

        override fun getItemViewType(position: Int): Int
        {
            // Positions at or past items.size, or any position in an empty list, report INVALID
            // rather than reading out of range.
            if (items.isEmpty() || position >= items.size)
            {
                return ItemType.INVALID
            }

            val item = items[position]
            return when
            {
                // isPost is checked first, so an item that is also a circle, course or topic still
                // shows as a post.
                item.isPost                           -> ItemType.POST
                item.isCircle || item.isCourse ->
                {
                    // Membership comes from a SpaceInfo built from the item, splitting circles and
                    // courses into member and non-member rows.
                    val spaceInfo = SpaceInfo(item)
                    when
                    {
                        spaceInfo.isMember -> ItemType.GROUP_MEMBER
                        else               -> ItemType.GROUP_NON_MEMBER
                    }
                }
                item.isTopic                          -> ItemType.TOPIC
                else                                  -> ItemType.INVALID
            }
        }

        /**
         * page and numberPerPageForFetch come from the paginated base class; saved posts arrive as
         * posts and are wrapped with createFromPost so both branches pass SearchResultData to
         * onFetchSuccess.
         */
        override fun fetchMoreItems()
        {
            if (isForSavedPosts)
                NetworkPresenter.getSavedPosts(this@PinnedItemsFragment,
                              page,
                              numberPerPageForFetch,
                              { dataList -> onFetchSuccess(dataList.items.map { SearchResultData.createFromPost(it) }) },
                              { e -> onFetchFail(e) })
            else
                NetworkPresenter.getPinnedItems(this@PinnedItemsFragment,
                               space.spaceId,
                               page,
                               numberPerPageForFetch,
                               pinnedType,
                               { dataList -> onFetchSuccess(dataList.items) },
                               { e -> onFetchFail(e) })
        }

        /**
         * The base call runs first so the new items are in the list before updateEmptyView checks
         * it.
         */
        override fun onFetchSuccess(newItems: List<SearchResultData?>)
        {
            super.onFetchSuccess(newItems)

            hasFetched = true
            updateEmptyView()
            refreshLayout.isRefreshing = false
            showSpinner(true)
        }

        /**
         * Failure ends the same way as success: the fetch counts as done, pull-to-refresh stops
         * and the spinner comes back.
         */
        override fun onFetchFail(error: CommandError)
        {
            super.onFetchFail(error)

            hasFetched = true
            updateEmptyView()
            refreshLayout.isRefreshing = false
            showSpinner(true)
        }

        /**
         * Removes the first item whose id matches the card's feedId and returns at once, so the
         * loop never reads past the shortened list with its cached size; no match removes nothing.
         */
        fun removeItem(card: FeedCard)
        {
            var i = 0
            val size = this.mItems.size
            while (i < size)
            {
                if ((mItems[i] as SearchResultData).id == card.feedId)
                {
                    this@RecyclerViewAdapter.mItems.removeAt(i)
                    return
                }

                i++
            }
        }

        /**
         * Page size sent with each fetch request.
         */
        override fun getNumberPerPageForFetch(): Int
        {
            return 10
        }

        /**
         * Row holder for posts: getLoadingView supplies the spinner and getContentView the layout
         * that FeedCardPopulator fills.
         */
        internal inner class PostViewHolder(view: View) : ViewHolder(view)
        {
            var contentLayout: RelativeLayout = view.findViewById(R.id.content_layout)
            var spinner: SpinnerView = view.findViewById(R.id.spinner)

            var cardPopulator: FeedCardPopulator = FeedCardPopulator(contentLayout, this@PinnedItemsFragment)

            override fun getLoadingView(): View
            {
                return spinner
            }

            override fun getContentView(): View
            {
                return contentLayout
            }

            fun bind(card: FeedCard)
            {
                cardPopulator.populate(card, 0)
            }
        }
    }

    class CustomItemDecoration : RecyclerView.ItemDecoration()
    {
        /**
         * Every row gets the same bottom gap, the value the dp extension yields for
         * R.dimen.pixel_4dp.
         */
        override fun getItemOffsets(outerRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State)
        {
            outerRect.bottom = R.dimen.pixel_4dp.dp
        }
    }

    companion object
    {
        // Values stored under "list_type"; PINNED_ITEMS is also the fallback when the key is
        // absent.
        @Retention(AnnotationRetention.SOURCE)
        annotation class ListType
        {
            companion object
            {
                const val PINNED_ITEMS = 0
                const val SAVED_POSTS  = 1
            }
        }

        // Only "list_type" is set, so space, pinnedType and the pinned empty-text template fall
        // back to their defaults.
        @JvmStatic
        fun createForSavedPosts(): PinnedItemsFragment
        {
            val postsFragment = PinnedItemsFragment()
            val arguments = postsFragment.arguments ?: Bundle()
            val values = linkedMapOf<String, Serializable>(
                    "list_type" to ListType.SAVED_POSTS
            )
            for ((key, value) in values)
            {
                arguments.putSerializable(key, value)
            }
            postsFragment.arguments = arguments

            return postsFragment
        }

        // Stores list type, pinned type and space as serializable arguments that the lazy
        // delegates read on first use.
        @JvmStatic
        fun createForPinnedType(space: SpaceInfo, pinnedType: String): PinnedItemsFragment
        {
            val postsFragment = PinnedItemsFragment()
            val arguments = postsFragment.arguments ?: Bundle()
            val values = linkedMapOf<String, Serializable>(
                    "list_type" to ListType.PINNED_ITEMS, "pinned_type" to pinnedType, "space" to space
            )
            for ((key, value) in values)
            {
                arguments.putSerializable(key, value)
            }
            postsFragment.arguments = arguments
            return postsFragment
        }
    }
}
