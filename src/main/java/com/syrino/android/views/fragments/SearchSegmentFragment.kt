/*
 * Loads the current network's segments from the server and lists each as a link. Tapping a link
 * sets it as the current user's segment. onSetupComponents shows the title and starts the GET
 * request, and showSegments builds the links when the reply arrives. onSegmentSelected either just
 * goes back or commits the change first, according to saveOnServer.
 */
package com.syrino.android.views.fragments

import com.google.gson.reflect.TypeToken
import com.syrino.android.R
import com.syrino.android.models.component.generic.LinkModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.User
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.views.component.generic.LinkComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.utils.DialogUtil

/**
 * Picks the user's segment among the network's segments. With saveOnServer the choice is sent at
 * once; otherwise it stays a profile change for the profile editor's Save.
 */
@PopupNavigation
class SearchSegmentFragment : FullComponentFragment()
{
    /**
     * Read only when a segment is picked, so setSaveOnServer must be called before that tap.
     */
    private var saveOnServer = true

    fun setSaveOnServer(save: Boolean)
    {
        saveOnServer = save
    }

    override fun onSetupComponents()
    {
        TitleComponent(TitleModel.createFor(this).setTitle(Community.current().segmentSiloName)).attachToFragment(this)
        // The type token tells the request to parse the reply as a ListData of SearchResultData,
        // matching the success consumer's type.
        NetworkPresenter.request(this, "GET", "spaces/${Community.current().id}/segments", null,
                                 TypeToken.getParameterized(ListData::class.java, SearchResultData::class.java).type,
                                 MNConsumer<ListData<SearchResultData>> { showSegments(it.items) },
                                 MNConsumer { DialogUtil.showError(it) })
    }

    private fun showSegments(segments: List<SearchResultData>)
    {
        // The reply can arrive after the view is gone; it is ignored then.
        if (!isViewAvailable()) return
        // Each result is wrapped in SpaceInfo so its title can be shown and the same object handed
        // to setSegment.
        segments.map { SpaceInfo(it) }.forEach { segment ->
            addBodyComponent(LinkComponent(LinkModel().setTitle(segment.spaceTitle).setRightIconChevronForward()
                                               .setOnClickHandler { onSegmentSelected(segment) })
                                 .withDefaultHorizontalMargins())
        }
        // The links exist only after onViewCreated's own render has run, so they are populated
        // here.
        renderAndPopulate()
    }

    private fun onSegmentSelected(segment: SpaceInfo)
    {
        User.current().setSegment(segment)
        if (!saveOnServer) { FragmentNavigator.handleBackPressed(); return }
        // Back is taken only when the commit succeeds; on an error the segment stays set on the
        // local user and the list stays open.
        User.current().commitChanges(this, { FragmentNavigator.handleBackPressed() }) { DialogUtil.showError(it) }
    }
}
