/*
 * Searches the posts, spaces and members of one space, the current network unless another space is
 * given. The header holds a search field; its keyboard search action hides the keyboard and
 * reloads the list. The base list then calls fetch for each page. fetch asks for nothing while the
 * field is blank; otherwise it requests 20 results per page for the field's current text within
 * this space.
 */
package com.syrino.android.views.fragments

import android.text.InputType
import android.view.inputmethod.EditorInfo
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.generic.EditComponent
import com.syrino.android.views.navigation.PopupNavigation

/** Searches posts, spaces and members of a space (the network when none is given). */
@PopupNavigation
class SearchAllFragment : SearchResultListFragment()
{
    /**
     * Falls back to the current network when no space argument is present.
     */
    private val space: SpaceInfo by lazy { getArgumentSafe("space", SpaceInfo.createFromCurrentNetwork()) }
    private val searchField = EditComponent(EditModel())

    override fun getTitle(): String = R.string.search.getString()

    override fun onSetupHeader()
    {
        searchField.model.setHintText(R.string.search_hint)
        searchField.style = EditComponent.Style.FIXED_FIELD_SMALL
        searchField.inputStyle = InputType.TYPE_CLASS_TEXT
        searchField.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // Returns true only for the search action, marking it as handled; other actions keep their
        // default handling.
        searchField.editorActionHandler = { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                AppUtil.hideKeyboard()
                // Reload fetches again with the text as it now stands.
                reload()
            }
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        addBodyComponent(searchField.withDefaultHorizontalMargins())
    }

    override fun fetch(page: Int, onSuccess: MNConsumer<ListData<SearchResultData>>, onError: MNConsumer<CommandError>)
    {
        // Nothing is asked for before a search is typed.
        if (searchField.inputText.isBlank()) return
        // Each page reads the field afresh, so later pages use whatever text the field holds at
        // that moment.
        NetworkPresenter.search(this, space.spaceId, searchField.inputText, page, 20, onSuccess, onError)
    }

    companion object
    {
        // Stores the space under "space", the key the lazy field reads.
        @JvmStatic
        fun newInstance(space: SpaceInfo): SearchAllFragment =
            SearchAllFragment().also { HackUtil.attachFragmentArg(it, "space", space) }
    }
}
