/*
 * Shows one paged list of event instances for one space, chosen by the list type stored in the
 * arguments. For the "yours" type, fetch loads the current member's events; for every other type
 * it loads the space's events of that type. Each request asks for 10 items after the last loaded
 * item's index. hasMore turns false on the first empty page, and resetPagination sets it back.
 * Rows are event card components refilled in populateListItem, whose click handlers open the card
 * or show a menu that may reload or trim the list.
 */
package com.syrino.android.views.fragments.lists.content

import android.os.Bundle
import com.syrino.android.extensions.isEqualAny
import com.syrino.android.models.component.specialized.EventListCardModel
import com.syrino.android.models.constants.EventListType
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.User
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.models.json.data.EventInstanceData
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.FeedManager
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.Analytics
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.BroadcastUtil
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.specialized.EventListCardComponent
import com.syrino.android.views.fragments.lists.BaseListChildFragment
import com.syrino.android.views.utils.DialogUtil
import java.io.Serializable
import java.util.LinkedHashMap

class EventsList : BaseListChildFragment<EventInstanceData>()
{
    private var refreshNeeded = false
    private var hasMore = true
    /**
     * Lazy, so the arguments attached by create after construction are read on first use; missing
     * values fall back to the current network space and the "yours" type.
     */
    private val space by lazy { getArgumentSafe("space", SpaceInfo.createFromCurrentNetwork()) }
    private val listType by lazy { getArgumentSafe("type", EventListType.YOURS) }

    override fun getEmptyText(): String
    {
        return EventListType.getEmptyResultDisplayString(listType)
    }

    override fun onSetupComponents()
    {
        super.onSetupComponents()

        // Each time this local broadcast arrives, the whole list is reloaded with
        // refreshList(true).
        BroadcastUtil.registerLocalReceiver(this, "event:ui:full_dialog_dismiss") {
            refreshList(true)
        }
    }

    override fun needsRefresh(): Boolean = refreshNeeded

    override fun canFetchMore(): Boolean = hasMore

    override fun fetch(
        onSuccess: MNConsumer<List<EventInstanceData>>,
        onError: MNConsumer<CommandError>
    )
    {
        if (listType == EventListType.YOURS)
        {
            // lastItem?.index is null when no item is loaded yet, so the first request carries no
            // position.
            NetworkPresenter.getMemberEventInstances(
                this, space.spaceId,
                User.current().id,
                lastItem?.index, 10,
                { result ->
                    hasMore = !result.isEmpty
                    MNCallback.safeInvoke(onSuccess, result.items)
                },
                onError
            )
        }
        else
        {
            NetworkPresenter.getSpaceEventInstances(
                this, space.spaceId,
                listType,
                lastItem?.index, 10,
                { result ->
                    if (listType == EventListType.UPCOMING
                        && bodyItemsCount == 0
                    )
                    {
                        // This runs only while the upcoming list loads its first page, when no
                        // body items exist yet. It clears the space's new-events flag and starts a
                        // live-event check; later pages skip it.
                        FeedManager.setHasNewEvents(space.spaceId, false)
                        FeedManager.checkForLiveEvents(space.spaceId)
                    }
                    hasMore = !result.isEmpty
                    MNCallback.safeInvoke(onSuccess, result.items)
                },
                onError
            )
        }
    }

    override fun resetPagination()
    {
        hasMore = true
    }

    override fun createListItem(): BaseComponent<*, *>
    {
        // Starts from an empty card, and populateListItem swaps in the real event model for each
        // row.
        return EventListCardComponent(EventListCardModel(EventCard.create()))
    }

    override fun populateListItem(component: BaseComponent<*, *>, data: EventInstanceData)
    {
        // A fresh EventCard is built on each bind and the handlers capture it along with data, so
        // a reused component acts on the row it currently shows.
        val cardModel = EventCard.create(data)
        (component as EventListCardComponent).model.apply {
            spaceContext = space
            setOnClickHandler { onEventCardClicked(cardModel) }
            onMoreMenuClickListener = { onEventMoreMenuClicked(cardModel, data) }
            // Calling markDirty after apply lets the component redraw with the new model.
            eventModel = cardModel
        }.markDirty()
    }

    private fun onEventCardClicked(cardModel: EventCard)
    {
        // Logs the gesture before navigating to the card's detail.
        Analytics.sendGAEvent("user_gesture_interaction", "button_pressed", "post_detail")
        ContentController.selectCard(cardModel.card).go()
    }

    private fun onEventMoreMenuClicked(
        cardModel: EventCard,
        data: EventInstanceData,
    )
    {
        DialogUtil.showRootMoreMenu(cardModel) { result ->
            if (result.menuAction.isEqualAny(8, 7, 9))
            {
                // For the listed menu actions, a recurring event reloads the whole list, while a
                // single event only removes its own row.
                if (cardModel.isRecurring)
                    refreshList(true)
                else
                    removeItem(data)
            }
        }
    }

    companion object
    {
        @JvmStatic
        @JvmOverloads
        fun create(type: String, space: SpaceInfo = SpaceInfo.createFromCurrentNetwork()): EventsList
        {
            val fragment = EventsList()
            val arguments = fragment.arguments ?: Bundle()

            // Stores the list type and the space in the fragment's arguments
            val values = LinkedHashMap<String, Serializable>()
            // These keys match the lazy reads of type and space above.
            values["type"] = type
            values["space"] = space
            for ((key, value) in values)
                arguments.putSerializable(key, value)

            fragment.arguments = arguments
            return fragment
        }
    }
}
