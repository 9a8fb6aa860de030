/*
 * Lists the events of a member in cards under a title that names their first name. The events come
 * from the Person argument itself, so no request is made. onSetupComponents attaches the title and
 * then adds one card per event; tapping a card opens it through ContentController.
 */
package com.syrino.android.views.fragments

import com.syrino.android.R
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.component.specialized.EventListCardModel
import com.syrino.android.models.data.Person
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.component.specialized.EventListCardComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.PopupNavigation

/** The upcoming events a member goes to, as their profile fetched them. */
@PopupNavigation
class MemberEventsListFragment : FullComponentFragment()
{
    override fun onSetupComponents()
    {
        // Falls back to Person.empty() when the argument is missing or of another type.
        val person = getArgumentSafe("person", Person.empty())
        TitleComponent(TitleModel.createFor(this)
                           .setTitle(getStringTemplate(R.string.member_events_template, person.firstName)))
            .attachToFragment(this)
        // One card per entry, in the list's order; an empty list leaves only the title.
        person.eventsList.forEach { data ->
            val card = EventCard.create(data)
            addBodyComponent(EventListCardComponent(EventListCardModel(card).setOnClickHandler { ContentController.selectCard(card.card).go() }))
        }
    }

    companion object
    {
        // Stored under "person", the key onSetupComponents reads.
        @JvmStatic
        fun create(person: Person) = MemberEventsListFragment().also { HackUtil.attachFragmentArg(it, "person", person) }
    }
}
