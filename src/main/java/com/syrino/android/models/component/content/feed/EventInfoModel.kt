package com.syrino.android.models.component.content.feed

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * The event block of an event card: the card it shows, in the card's theme, and who to tell when
 * the user's RSVP changes it.
 */
class EventInfoModel : BaseComponentModel<EventInfoModel>()
{
    var eventCardModel: EventCard = EventCard.create()
        private set
    private var onStateChanged: MNConsumer<EventInfoModel>? = null

    val isDetailMode: Boolean
        get() = eventCardModel.isDetailMode()

    fun setEventCardModel(card: EventCard): EventInfoModel
    {
        eventCardModel = card
        themeContext = card.contextTheme
        return this
    }

    fun setOnStateChanged(listener: MNConsumer<EventInfoModel>): EventInfoModel
    {
        onStateChanged = listener
        return this
    }

    fun signalStateChanged(): EventInfoModel
    {
        MNCallback.safeInvoke(onStateChanged, this)
        return this
    }
}
