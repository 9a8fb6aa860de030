package com.syrino.android.models.component.content.feed

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.cards.EventCard

/**
 * The user's saved RSVP; "yes" and "maybe" are dimmed once RSVPs are closed to the user.
 */
class EventRSVPModel : BaseComponentModel<EventRSVPModel>()
{
    var savedResponse = "none"
        private set
    var shouldDimGoingMaybeOptions = false
        private set

    fun updateFromModel(card: EventCard): EventRSVPModel
    {
        savedResponse = card.event.response
        shouldDimGoingMaybeOptions = !card.event.canUserRsvp
        return this
    }
}
