/*
 * Binds the shared composite model to event cards; adds no members.
 */
package com.syrino.android.models.component.content.feed

import com.syrino.android.models.data.cards.EventCard

class EventCompositeModel(cardModel: EventCard) : PostCardCompositeModel<EventCard>(cardModel)
