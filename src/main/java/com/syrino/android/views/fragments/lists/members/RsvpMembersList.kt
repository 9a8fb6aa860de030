/*
 * Shows a paged list of the members who gave one RSVP answer to an event card. A centered header
 * link shows their count and, for recurring events, arrows that step between instances. create()
 * puts the space, card and RSVP type into the arguments, and onSetupComponents reads them back
 * before the header is built. Each fetch requests the next page of ten, sending the instance index
 * only for recurring events. Stepping to another instance fetches it through the card's event,
 * stores the new index, tells the listener and reloads the list, with a spinner shown on the
 * header until it finishes.
 */
package com.syrino.android.views.fragments.lists.members

import android.os.Bundle
import android.view.Gravity
import com.syrino.android.R
import com.syrino.android.extensions.formatSmartDateLong
import com.syrino.android.extensions.getPluralTemplate
import com.syrino.android.models.component.content.MemberListModel
import com.syrino.android.models.component.generic.LinkModel
import com.syrino.android.models.constants.RsvpResponse
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.content.MemberListComponent
import com.syrino.android.views.component.generic.LinkComponent
import com.syrino.android.views.fragments.lists.BaseListChildFragment
import com.syrino.android.views.utils.DialogUtil
import timber.log.Timber

class RsvpMembersList : BaseListChildFragment<MemberData>() {

    ///////////////////////////////////////
    // Properties
    ///////////////////////////////////////

    private lateinit var card: EventCard
    private lateinit var space: SpaceInfo

    /**
     * Read by getEmptyText and getRsvpCount; taken from the "rsvp_type" argument and defaults to
     * RsvpResponse.NONE.
     */
    lateinit var rsvpType: String
    /**
     * Starts empty, is copied from the card during setup and is replaced by updateInstance; it is
     * sent with a fetch only when the card is recurring.
     */
    private var instanceIndex = ""
    /**
     * Holds the next page to request; fetch passes it and then increments it, so the first request
     * asks for page 1 and the next for page 2.
     */
    private var page = 1
    /**
     * Becomes false once a fetch returns an empty page, which makes canFetchMore stop further
     * paging until resetPagination.
     */
    private var hasMore = true
    /**
     * Set by updateInstance and cleared by the next successful fetch; needsRefresh reports it.
     */
    private var refreshPending = false

    private val headerLink = LinkComponent(LinkModel())
    /**
     * Starts as a blank MemberData; each row is compared with it by ==, so only a row equal to it
     * is drawn expanded.
     */
    private var expandedMember = MemberData()
    private var instanceIndexListener: MNConsumer<String>? = null

    ///////////////////////////////////////
    // Base List Fragment Implementation
    ///////////////////////////////////////

    override fun getEmptyText() = RsvpResponse.getEmptyResultDisplayString(rsvpType)

    override fun onSetupComponents() {
        // Each argument has a default, so a missing key still yields a usable value.
        space = getArgumentSafe("space", SpaceInfo.createFromCurrentNetwork())
        card = getArgumentSafe("event_card", EventCard.create())
        rsvpType = getArgumentSafe("rsvp_type", RsvpResponse.NONE)
        instanceIndex = card.instanceIndex
        // The fields are assigned before the header is built, because updateHeader reads card,
        // space and rsvpType.
        super.onSetupComponents()

        clearHeaderComponent()
        addHeaderComponent(headerLink)
        updateHeader()
    }

    override fun needsRefresh() = refreshPending
    override fun canFetchMore() = hasMore

    override fun fetch(onSuccess: MNConsumer<List<MemberData>>,
                       onError: MNConsumer<CommandError>) {
        val index = if (card.isRecurring) instanceIndex else null
        // page++ counts a page as used once the request is issued, even if the request later
        // fails.
        NetworkPresenter
            .getEventMembersByRSVP(
                this,
                card.postId,
                rsvpType,
                page++,
                10,
                index,
                { handleMembersFetched(onSuccess, it.items) },
                { handleFetchError(onError, it) })
    }

    override fun resetPagination() {
        page = 1
        hasMore = true
    }

    override fun createListItem(): BaseComponent<*, *> = MemberListComponent(MemberListModel())

    override fun populateListItem(component: BaseComponent<*, *>,
                                  data: MemberData){
        val listItem = component as MemberListComponent
        val model = listItem.model

        // The expanded state is set on every bind, so a reused component does not keep another
        // row's state.
        model.setExpanded(expandedMember == data)
        model.setMember(data, space)
        model.markDirty()

        // The listener is rebound on each bind so that it refers to the member now shown in this
        // row.
        listItem.setOnExpandedListener { handleItemExpanded(data, it) }
    }

    ///////////////////////////////////////
    // Public API
    ///////////////////////////////////////

    fun updateInstance(instanceIndex: String) {
        // Nothing is fetched here; needsRefresh reports true until the next successful fetch.
        this.instanceIndex = instanceIndex
        refreshPending = true
    }

    fun setOnInstanceIndexChangedListener(handler: MNConsumer<String>) {
        instanceIndexListener = handler
    }

    ///////////////////////////////////////
    // Initialization Methods
    ///////////////////////////////////////

    private fun updateHeader() {
        val count = getRsvpCount()

        headerLink.setStyle(1)
        headerLink.setHorizontalAlignment(Gravity.CENTER_HORIZONTAL)
        // The header is hidden only for a non-recurring event with no count; a recurring event
        // keeps it visible so that its arrows stay reachable.
        headerLink.model.toggleHidden(count <= 0 && !card.isRecurring)

        // Set left and right icons, and title
        if (card.isRecurring) {
            // An end instance clears the arrow that an earlier instance set.
            if (card.event.hasPreviousInstance) {
                headerLink.model.apply {
                    setLeftIconArrowTipBackward()
                    setLeftIconClickListener { handlePreviousInstanceClick(this) }
                }
            } else headerLink.model.setLeftIconResId(0).setLeftIconClickListener(null)
            if (card.event.hasNextInstance) {
                headerLink.model.apply {
                    setRightIconArrowTipForward()
                    setRightIconClickListener { handleNextInstanceClick(this) }
                }
            } else headerLink.model.clearRightIcon().setRightIconClickListener(null)

            val prettyDate = card.event.eventStart.formatSmartDateLong()
            // count is passed twice: once to choose the plural form and once as a format argument
            // before the date.
            headerLink.model.setTitle(getPluralTemplate(R.plurals.member_count_pipe_template,
                count,
                count,
                prettyDate))
        } else {
            headerLink.model.setTitle(getPluralTemplate(R.plurals.member_count, count, count))
        }

        headerLink.model.markDirty()
    }

    private fun getRsvpCount(): Int {
        return when (rsvpType) {
            RsvpResponse.YES -> card.event.yesCount
            RsvpResponse.NO -> card.event.noCount
            RsvpResponse.MAYBE -> card.event.maybeCount
            // No-response count is the space's members minus all RSVPs; for example, 50 members
            // and 12 RSVPs give 38.
            RsvpResponse.NONE -> space.memberCount - card.event.totalRsvpCount
            else -> 0
        }
    }

    ///////////////////////////////////////
    // Events and Handling
    ///////////////////////////////////////

    // direction: 0 = previous instance, 1 = next instance
    private fun paginateInstance(direction: Int, onComplete: MNAction) {
        // Both the success path and the error path end by calling onComplete, so the header
        // spinner is cleared either way.
        val onSuccess = MNAction { handleInstanceChanged(onComplete) }
        val onError = MNConsumer<CommandError> { handleInstanceError(onComplete, it) }

        // A direction other than 0 or 1 starts no fetch.
        when (direction) {
            0 -> card.event.fetchPreviousInstance(this, onSuccess, onError)
            1 -> card.event.fetchNextInstance(this, onSuccess, onError)
        }
    }

    private fun handleMembersFetched(onSuccess: MNConsumer<List<MemberData>>,
                                     data: List<MemberData>) {
        // Only an empty page ends paging; a short page that is not empty still allows another
        // fetch.
        hasMore = data.isNotEmpty()
        refreshPending = false
        // The header is redrawn after each page so the count and date follow the current instance.
        updateHeader()
        MNCallback.safeInvoke(onSuccess, data)
    }

    private fun handleFetchError(onError: MNConsumer<CommandError>, error: CommandError) {
        MNCallback.safeInvoke(onError, error)
    }

    private fun handleItemExpanded(data: MemberData, component: MemberListComponent) {
        // The previously expanded row is redrawn first so that it collapses when another row
        // expands.
        if (expandedMember != data) {
            notifyItemChanged(expandedMember)
        }

        expandedMember = data
        notifyItemChanged(data)
    }

    private fun handlePreviousInstanceClick(model: LinkModel) {
        Timber.d("Paginate to Previous Instance Index...")

        model.setSpinnerAlignmentStyle(0)
        // Marked busy until the matching finish method calls markIdle through onComplete.
        model.markBusy()

        paginateInstance(0, MNAction { finishPreviousPagination(model) })
    }

    private fun finishPreviousPagination(model: LinkModel) {
        model.markIdle()
    }

    private fun handleNextInstanceClick(model: LinkModel) {
        Timber.d("Paginate to Next Instance Index...")

        model.setSpinnerAlignmentStyle(2)
        model.markBusy()

        paginateInstance(1, MNAction { finishNextPagination(model) })
    }

    private fun finishNextPagination(model: LinkModel) {
        model.markIdle()
    }

    private fun handleInstanceChanged(onComplete: MNAction) {
        // Reads card.instanceIndex after the event fetch has succeeded, marks a refresh as
        // pending, tells the listener and then reloads the list.
        this.updateInstance(card.instanceIndex)
        MNCallback.safeInvoke(instanceIndexListener, card.instanceIndex)

        refreshList()
        MNCallback.safeInvoke(onComplete)
    }

    private fun handleInstanceError(onComplete: MNAction, error: CommandError) {
        // The error is shown in a dialog, and onComplete still runs so the spinner stops.
        DialogUtil.showError(error)
        MNCallback.safeInvoke(onComplete)
    }

    ///////////////////////////////////////
    // Statics
    ///////////////////////////////////////

    companion object {
        fun create(space: SpaceInfo, card: EventCard, rsvpType: String): RsvpMembersList {
            val fragment = RsvpMembersList()
            // Reuses an existing arguments bundle if there is one.
            val bundle = fragment.arguments ?: Bundle()

            with(bundle) {
                // These keys must match the ones onSetupComponents reads; the String rsvpType is
                // stored with putSerializable as well.
                putSerializable("space", space)
                putSerializable("event_card", card)
                putSerializable("rsvp_type", rsvpType)
            }

            fragment.arguments = bundle

            return fragment
        }
    }
}
