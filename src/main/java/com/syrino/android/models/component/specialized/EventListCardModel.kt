package com.syrino.android.models.component.specialized

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.cards.EventCard

/**
 * An event row of the events lists: the event card it shows, the space the list belongs to, and
 * its more-menu handler.
 */
class EventListCardModel(var eventModel: EventCard) : BaseComponentModel<EventListCardModel>()
{
    var spaceContext: SpaceInfo? = null
    var onMoreMenuClickListener: ((EventListCardModel) -> Unit)? = null
}
