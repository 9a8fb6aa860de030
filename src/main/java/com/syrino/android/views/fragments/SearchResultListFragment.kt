/*
 * Base for paged search-result lists. A subclass supplies the title and the fetch call, and may
 * add header components or its own row. onSetupComponents builds the title, lets the subclass add
 * its header, wires the see-more button and calls reload. Each fetched page becomes rows appended
 * to the body. The see-more button is put back under them only while the reply reports items after
 * the page. The page counter and the rows list are shared by reload, fetchPage and onPageFetched.
 */
package com.syrino.android.views.fragments

import com.syrino.android.R
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.fragments.profile.ProfileFragment
import com.syrino.android.views.utils.DialogUtil

/**
 * A list of search results (spaces, topics, posts, members) fetched page by page, one row each
 * below the screen's own components; a tap opens the result.
 */
abstract class SearchResultListFragment : FullComponentFragment()
{
    protected val titleModel: TitleModel = TitleModel.createFor(this).setColorStyle(1)
    /**
     * Holds only the result rows, so reload can remove them without touching the header components
     * the subclass added.
     */
    private val rows = ArrayList<BaseComponent<*, *>>()
    private val moreButton = ButtonComponent.create(R.string.see_more, ButtonStyle.FILL_NETWORK)
    /**
     * 1-based number of the page the next fetchPage asks for; reload sets it back to 1.
     */
    private var page = 1

    /** The screen's title. */
    abstract fun getTitle(): String

    /**
     * Called with the page number to load; the subclass must answer through onSuccess with that
     * page's items or through onError.
     */
    abstract fun fetch(page: Int, onSuccess: MNConsumer<ListData<SearchResultData>>, onError: MNConsumer<CommandError>)

    /** Components above the list (a search field). */
    open fun onSetupHeader() {}

    /** The row of one result: its name, opening it on a tap. */
    open fun createRow(item: SearchResultData): BaseComponent<*, *> =
        TextComponent.create(item.name, 3211552).withDefaultHorizontalMargins().apply {
            model.setOnClickHandler { open(item) }
        }

    override fun onSetupComponents()
    {
        titleModel.setTitle(getTitle()) {}
        TitleComponent(titleModel).attachToFragment(this)
        onSetupHeader()
        // Each tap of see-more loads the page after the last one fetched.
        moreButton.model.setOnClickHandler { fetchPage() }
        reload()
    }

    /** Drops the rows and fetches the first page again. */
    fun reload()
    {
        rows.forEach { removeBodyComponent(it) }
        rows.clear()
        page = 1
        fetchPage()
    }

    private fun fetchPage()
    {
        // Taking the button out while a page loads means it can't be tapped again for the same
        // page. Because addBodyComponent appends, re-adding it also places it below the new rows.
        removeBodyComponent(moreButton)
        fetch(page, MNConsumer { list -> onPageFetched(list) }, MNConsumer { DialogUtil.showError(it) })
    }

    private fun onPageFetched(list: ListData<SearchResultData>)
    {
        list.items.forEach { item -> createRow(item).also { rows.add(it); addBodyComponent(it) } }
        // Advanced only after a successful page: after page 1 arrives the counter is 2, so
        // see-more asks for the second page.
        page++
        if (list.totalCountAfter > 0) addBodyComponent(moreButton)
        renderAndPopulate()
    }

    protected fun open(item: SearchResultData)
    {
        // Posts open by their post id and members open their profile by the item's id. Any other
        // item is opened as a space built from the result.
        when
        {
            item.isPost   -> ContentController.selectPostId(item.post.id).go()
            item.isMember -> ProfileFragment.createForUser(item.id.toLong()).show()
            else          -> ContentController.selectSpaceInfo(SpaceInfo(item)).go()
        }
    }
}
