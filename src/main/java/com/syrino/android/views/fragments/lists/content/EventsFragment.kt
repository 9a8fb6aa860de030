/*
 * Builds a tabbed parent screen of event lists for one space. The space and the starting tab reach
 * the fragment through the arguments written by create. onSetupParent reads the space back before
 * building the four child lists, so each child is created with that space. onPopulateParent then
 * sets the title and title icons from the same space and switches to the stored tab. The fragment
 * model also carries the space.
 */
package com.syrino.android.views.fragments.lists.content

import android.os.Bundle
import com.syrino.android.R
import com.syrino.android.extensions.getString as string
import com.syrino.android.extensions.getStringTemplate as stringTemplate
import com.syrino.android.models.FragmentModel
import com.syrino.android.models.constants.EventListType
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.User
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.fragments.lists.BaseListParentFragment
import com.syrino.android.views.navigation.FeedNavigation
import com.syrino.android.views.navigation.ShowDrawerButton
import java.io.Serializable
import java.util.LinkedHashMap
import kotlin.jvm.JvmStatic

@ShowDrawerButton
@FeedNavigation
class EventsFragment : BaseListParentFragment()
{
    /**
     * Holds a default until onSetupParent replaces it with the argument value; the child lists and
     * onCreateFragmentModel use whatever value it holds when they run.
     */
    private var space: SpaceInfo = SpaceInfo.createFromCurrentNetwork()

    companion object
    {
        @JvmStatic
        @JvmOverloads
        fun create(
            space: SpaceInfo = SpaceInfo.createFromCurrentNetwork(),
            tab: String = EventListType.UPCOMING,
        ): EventsFragment
        {
            val fragment = EventsFragment()
            // Reuses a bundle the new fragment may already have; otherwise it starts an empty one.
            val arguments = fragment.arguments ?: Bundle()

            // Stores the space and the initial tab in the fragment's arguments
            val values = LinkedHashMap<String, Serializable>()
            // onSetupParent reads this key back, while the child lists store their space under
            // "space" instead.
            values["event_card"] = space
            values["tab"] = tab
            for ((key, value) in values)
                arguments.putSerializable(key, value)

            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onSetupParent(onComplete: MNAction)
    {
        // This must come before the addEventList calls, because each child list is created with
        // the space held at that moment.
        space = getArgumentSafe("event_card", SpaceInfo.createFromCurrentNetwork())

        // Each id serves as the child's registration key and as its list type, and switchToChild
        // later selects a tab by this same id.
        addEventList(EventListType.UPCOMING)
        addEventList(EventListType.NEARBY)
        addEventList(EventListType.PAST)
        addEventList(EventListType.YOURS)

        MNCallback.safeInvoke(onComplete)
    }

    override fun onPopulateParent()
    {
        // The current network gets the plain events title; any other space fills the template with
        // its own title.
        val title = if (space.isCurrentNetwork) string(R.string.events)
        else stringTemplate(R.string.events_in_template, space.spaceTitle)

        setTitle(title)

        // The add icon appears only if the current user may create "Content:Events" in this space,
        // while the calendar icon is always set.
        if (User.current().canCreate(space, "Content:Events"))
            setTitleRightIcon(R.drawable.add_boxed_24) { openCreateEvent() }

        setTitleSecondaryRightIcon(R.drawable.calendar_16) { openFilteredCalendar() }

        registerTitleFeedActivityListeners(space.spaceId)

        // Falls back to the upcoming tab when no "tab" argument was stored, matching the default
        // in create.
        switchToChild(getArgumentSafe("tab", EventListType.UPCOMING))
    }

    override fun onCreateFragmentModel(): FragmentModel
    {
        val model = FragmentModel(this, "events")
        model.attachField("field:space_info", space)
        return model
    }

    /**
     * The id is passed to registerList and to EventsList.create, which also gets this fragment's
     * space.
     */
    private fun addEventList(id: String)
    {
        registerList(id,
            EventListType.getDisplayString(id),
            EventsList.create(id, space)
        )
    }

    /**
     * Both title actions open a web UI screen scoped to the current space.
     */
    private fun openCreateEvent() = WebUiNavigator.inSpace(space)
                                                  .createEvent()
                                                  .show()

    private fun openFilteredCalendar() = WebUiNavigator.inSpace(space)
                                                       .filteredCalendar()
                                                       .show()
}
