/*
 * Renders one event instance as a card from the model's eventModel. Taps on the more button go to
 * the model's own callback, with the model itself as the argument.
 */
package com.syrino.android.views.component.specialized

import android.view.View
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.extensions.formatSmartDateMedium
import com.syrino.android.extensions.formatStandardTime
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.specialized.EventListCardModel
import com.syrino.android.views.component.BaseComponent

/**
 * Date and time, title and location of an event instance, with a more-menu button.
 */
class EventListCardComponent(model: EventListCardModel) : BaseComponent<EventListCardComponent, EventListCardModel>(model)
{
    override fun getLayoutResource() = R.layout.component_event_list_card

    override fun onInitializeLayout(view: View)
    {
        // The callback is looked up on each tap and may be null, in which case the tap does
        // nothing.
        view.findViewById<View>(R.id.more_button).setOnClickListener { model.onMoreMenuClickListener?.invoke(model) }
    }

    override fun onRenderLayout() {}

    override fun onPopulateView()
    {
        val card = model.eventModel
        val event = card.event
        // Both the date and the time come from eventStart, joined by a bullet.
        rootView.findViewById<TextView>(R.id.date_textview).text =
            "${event.eventStart.formatSmartDateMedium()} • ${event.eventStart.formatStandardTime()}"
        rootView.findViewById<TextView>(R.id.title_textview).text = card.title
        rootView.findViewById<TextView>(R.id.location_textview).apply {
            // The text is set even while hidden, so it is current when the location becomes
            // visible.
            visible(event.hasLocation)
            text = event.fullLocation
        }
    }
}
