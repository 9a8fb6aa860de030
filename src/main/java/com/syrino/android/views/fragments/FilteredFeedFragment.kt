/*
 * Shows a space's feed in a pull-to-refresh list under a title bar, narrowed to one content type
 * when one is given. onCreateView finds the views, sets the title and starts the first refresh.
 * Both refreshFeed and fetchFeed go through load, which asks NetworkPresenter.getSpaceFeed for ten
 * items from an offset. The success callback replaces the list only for offset 0 and otherwise
 * appends, then records in hasMore whether anything lies beyond, which decides whether fetchFeed
 * loads at all. loading backs isRefreshing, and it is cleared, along with the refresh spinner, on
 * both success and error.
 */
package com.syrino.android.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syrino.android.R
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.extensions.visible
import com.syrino.android.models.FragmentModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.data.FeedContext
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.presenters.FeedManager
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.navigation.FeedNavigation

/** The feed of a space (a circle, course or topic), of one content type when given. */
@FeedNavigation
class FilteredFeedFragment : BaseFeedFragment()
{
    /**
     * Lazy, so the arguments are read only once the fragment has them; a missing or mistyped
     * "space" argument falls back to the current network.
     */
    private val space: SpaceInfo by lazy { getArgumentSafe("space", SpaceInfo.createFromCurrentNetwork()) }
    /**
     * Null means every content type: null goes to the request unchanged and leaves the title as
     * the plain space title.
     */
    private val contentType: String? by lazy { getArgumentSafe("content_type", null as String?) }
    /**
     * Built once with the fragment; getContainerTitleModel and onCreateView both use this same
     * instance.
     */
    private val titleModel = TitleModel.createFor(this).setColorStyle(1)
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var emptyText: TextView
    /**
     * True from the start of a request until either of its callbacks runs.
     */
    private var loading = false
    /**
     * Starts true so the first fetchFeed may load; after that each page's totalCountAfter sets it.
     */
    private var hasMore = true

    /**
     * Attaching the space under "field:space_info" makes getSpaceInfoFromModel return this space
     * rather than the current network.
     */
    override fun onCreateFragmentModel(): FragmentModel = FragmentModel(this, "feed").attachField("field:space_info", space)

    override fun getContainerTitleModel(): TitleModel = titleModel

    override fun getFeedContext(): Int = FeedContext.FILTERED

    override fun setDetailBackgroundImage(url: String) {}

    override fun setDetailBackgroundColor(color: Int) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val root = inflater.inflate(R.layout.filtered_posts_fragment, container, false)
        refreshLayout = root.findViewById(R.id.pull_refresh_layout)
        emptyText = root.findViewById(R.id.empty_textview)
        // Assigned before initialize() and the first refreshFeed below, and before the title's tap
        // handler can run.
        mRecyclerView = root.findViewById(R.id.recyclerview)

        // "Content::Posts" and "Content::Questions" read as "Posts" and "Questions".
        val title = contentType?.let { R.string.filtered_feed_title_template.getStringTemplate(it.substringAfterLast(':'), space.spaceTitle) }
        // Tapping the title scrolls the list back to its first item.
        titleModel.setTitle(title ?: space.spaceTitle) { mRecyclerView.scrollToPosition(0) }
        val titleComponent = TitleComponent(titleModel).attachToFragment(this, root.findViewById(R.id.top_bar_layout))
        FeedManager.setupFeedActivityListeners(space.spaceId, this, titleComponent)

        // The listener, initialize() and then refreshFeed run in this order, so the spinner shows
        // while the first page loads.
        refreshLayout.setOnRefreshListener { refreshFeed() }
        initialize()
        refreshFeed()
        return root
    }

    override fun fetchFeed()
    {
        // The next page starts at the number of items held: with 10 items, the request asks from
        // offset 10.
        if (hasMore) load(mFeeds.size())
    }

    override fun refreshFeed()
    {
        refreshLayout.isRefreshing = true
        resetPage()
        // Offset 0 makes the success callback clear the list before adding the page, so the old
        // items stay on screen until new ones arrive.
        load(0)
    }

    override fun isRefreshing(): Boolean = loading

    private fun load(offset: Int)
    {
        loading = true
        // The trailing arguments are the page size 10, the offset, the content type (null for all)
        // and null.
        NetworkPresenter.getSpaceFeed(this, space.spaceId, { list ->
            if (offset == 0) mFeeds.clear()
            mFeeds.addFeeds(list.items)
            // A totalCountAfter of 0 marks the last page, and fetchFeed then stops loading.
            hasMore = list.totalCountAfter > 0
            loading = false
            refreshLayout.isRefreshing = false
            onGetFeedSuccess()
            // The empty text shows only when the list holds nothing after this page.
            emptyText.visible(mFeeds.size() == 0)
        }, { error ->
            loading = false
            refreshLayout.isRefreshing = false
            onGetFeedError(error)
        }, 10, offset, contentType, null)
    }

    companion object
    {
        // Stores the two values under "space" and "content_type", the keys that the lazy fields
        // read.
        @JvmStatic
        fun create(space: SpaceInfo, contentType: String?): FilteredFeedFragment =
            FilteredFeedFragment().also { HackUtil.attachFragmentArgs(it, mapOf("space" to space, "content_type" to contentType)) }
    }
}
