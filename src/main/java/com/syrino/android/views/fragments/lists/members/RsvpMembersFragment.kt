/*
 * Shows an event's RSVP members as four tabbed lists, one for each response: yes, maybe, no and
 * none. create stores the event card and the starting tab in the fragment arguments. onSetupParent
 * reads the card back and fetches the owning space's info behind a loading dialog, and the tabs
 * are registered only once that info arrives. onPopulateParent then sets up the title bar and
 * opens the starting tab. The tabs stay on one event instance: a change in one tab is pushed to
 * the other three, and a calendar result from the more menu is pushed to all four.
 */
package com.syrino.android.views.fragments.lists.members

import android.os.Bundle

import com.syrino.android.R
import com.syrino.android.models.constants.RsvpResponse
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.utils.JsonConverter
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.fragments.lists.BaseListParentFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.utils.DialogUtil

import java.io.Serializable

import timber.log.Timber

class RsvpMembersFragment : BaseListParentFragment()
{
    /**
     * eventCard and spaceId hold placeholder values until onSetupParent replaces them with values
     * taken from the arguments.
     */
    private var eventCard = EventCard.create()
    private var spaceId = Community.current().id
    /**
     * Set by the more menu's callback, and empty until then; onFragmentResult acts only on results
     * whose request id matches it.
     */
    private var calendarRequestId = ""

    companion object
    {
        @JvmStatic
        @JvmOverloads
        fun create(
            card: EventCard,
            tab: String = RsvpResponse.YES
        ) : RsvpMembersFragment
        {
            val fragment = RsvpMembersFragment()

            val arguments = fragment.arguments ?: Bundle()

            linkedMapOf<String, Serializable>(
                "event_card" to card,
                "tab" to tab,
            ).forEach { arguments.putSerializable(it.key, it.value) }

            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onSetupParent(onComplete : MNAction)
    {
        eventCard = getArgumentSafe("event_card", EventCard.create()).clone() as EventCard
        // The space comes from the card's owning space, replacing the current community id set
        // when the fragment was built.
        spaceId = eventCard.owningSpaceTag.id
        // Both paths below close this dialog, whether the space info loads or fails.
        LoadingDialog.showDark()

        // onComplete runs only on success; on failure the user sees an error dialog and is then
        // navigated back.
        SpaceInfo.fetchFromSpaceId(
            this,
            spaceId,
            { onSpaceInfoLoaded(this, onComplete, it) },
            { showLoadError(it) })
    }

    override fun onPopulateParent()
    {
        setTitle(eventCard.title)
        setTitleLeftBackOrDismiss()
        setTitleRightIcon(R.drawable.more_24) { showMoreMenu(this) }

        // Opens the tab named in the arguments, or YES when none was given.
        getArgumentSafe("tab", RsvpResponse.YES).let(::switchToChild)
    }

    override fun onFragmentResult(requestId : String, result : Serializable?)
    {
        super.onFragmentResult(requestId, result)

        // Results with any other request id are handled only by the superclass.
        if (calendarRequestId == requestId) {
            Timber.d("Got a result back from the Web UI Filtered Calendar...")
            val data = JsonConverter.deserializeRtaCalendarData(result as String)
            if (!data.isEmpty) {
                updateInstanceInTab(data.instanceIndex, RsvpResponse.YES)
                updateInstanceInTab(data.instanceIndex, RsvpResponse.MAYBE)
                updateInstanceInTab(data.instanceIndex, RsvpResponse.NO)
                updateInstanceInTab(data.instanceIndex, RsvpResponse.NONE)
            } else {
                Timber.w("Calendar Payload could not be parsed or was empty")
            }
        }
    }

    private fun addRsvpTab(spaceInfo: SpaceInfo, rsvpType: String)
    {
        registerList(
            rsvpType,
            RsvpResponse.getShortDisplayString(rsvpType),
            RsvpMembersList.create(spaceInfo, eventCard, rsvpType)
                .also { it.setOnInstanceIndexChangedListener { refreshOtherTabs(rsvpType, this, it) } },
        )
    }

    private fun updateInstanceInTab(instanceIndex: String, rsvpType: String)
    {
        (getChildFragment(rsvpType) as? RsvpMembersList)?.updateInstance(instanceIndex)
    }

    //region - Event Handlers ----------------------------------------------------------------

    private fun onSpaceInfoLoaded(
        fragment: RsvpMembersFragment,
        onComplete : MNAction,
        spaceInfo: SpaceInfo,
    )
    {
        LoadingDialog.close()

        // The tabs are registered in this fixed order, one for each response.
        fragment.addRsvpTab(spaceInfo, RsvpResponse.YES)
        fragment.addRsvpTab(spaceInfo, RsvpResponse.MAYBE)
        fragment.addRsvpTab(spaceInfo, RsvpResponse.NO)
        fragment.addRsvpTab(spaceInfo, RsvpResponse.NONE)

        MNCallback.safeInvoke(onComplete)
    }

    private fun showLoadError(error: CommandError)
    {
        LoadingDialog.close()
        DialogUtil.showError(error) {
            navigateBack()
        }
    }

    private fun navigateBack()
    {
        FragmentNavigator.handleBackPressed()
    }

    //endregion --------------------------------------------------------------------------------

    private fun showMoreMenu(fragment: RsvpMembersFragment)
    {
        // Falls back to YES when the current child isn't an RsvpMembersList, for example before
        // any tab has been registered.
        val rsvpType = (fragment.getCurrentChildFragment() as? RsvpMembersList)?.rsvpType ?: RsvpResponse.YES
        DialogUtil.showRsvpMembersListMoreMenu(
            fragment.eventCard,
            rsvpType,
        ) { fragment.calendarRequestId = it }
    }

    private fun refreshOtherTabs(rsvpType: String, fragment: RsvpMembersFragment, instanceIndex: String)
    {
        // For example, a change in the MAYBE tab updates the YES, NO and NONE tabs.
        listOf(
            RsvpResponse.YES,
            RsvpResponse.MAYBE,
            RsvpResponse.NO,
            RsvpResponse.NONE,
        ).filterNot { it == rsvpType }
         .forEach { fragment.updateInstanceInTab(instanceIndex, it) }
    }
}
