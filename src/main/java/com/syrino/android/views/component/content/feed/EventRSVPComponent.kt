/*
 * Shows three RSVP buttons (yes, maybe, no) for an event in the feed and reports taps to a
 * listener. onInitializeLayout ties each button's click to the listener with its response
 * constant. onPopulateView styles every button from model.savedResponse and
 * model.shouldDimGoingMaybeOptions through getButtonStyle. A tap does not restyle anything here;
 * the styles change only when onPopulateView runs again.
 */
package com.syrino.android.views.component.content.feed

import android.view.View
import com.syrino.android.R
import com.syrino.android.extensions.isEqualAny
import com.syrino.android.models.component.content.feed.EventRSVPModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.constants.RsvpResponse
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.ButtonView

class EventRSVPComponent(
    model: EventRSVPModel
) : BaseComponent<EventRSVPComponent, EventRSVPModel>(model) {
    override fun getLayoutResource(): Int {
        return R.layout.component_event_rsvp
    }

    override fun onRenderLayout() {
    }

    /**
     * Every button starts in the unselected style OUTLINE_G4. onPopulateView then restyles each one from
     * the model.
     */
    override fun onInitializeLayout(view: View) {
        rootView.findViewById<ButtonView>(R.id.rsvp_yes_button).apply {
            setButtonFromStyle(ButtonStyle.OUTLINE_G4)
            setSize(0)
            setOnClickListener {
                // The listener is nullable, so a tap before setOnRsvpClickListener has been called
                // does nothing.
                this@EventRSVPComponent.responseListener?.accept(this@EventRSVPComponent, RsvpResponse.YES)
            }
        }

        rootView.findViewById<ButtonView>(R.id.rsvp_maybe_button).apply {
            setButtonFromStyle(ButtonStyle.OUTLINE_G4)
            setSize(0)
            setOnClickListener {
                this@EventRSVPComponent.responseListener?.accept(this@EventRSVPComponent, RsvpResponse.MAYBE)
            }
        }

        rootView.findViewById<ButtonView>(R.id.rsvp_no_button).apply {
            setButtonFromStyle(ButtonStyle.OUTLINE_G4)
            setSize(0)
            setOnClickListener {
                this@EventRSVPComponent.responseListener?.accept(this@EventRSVPComponent, RsvpResponse.NO)
            }
        }
    }

    override fun onPopulateView() {
        // Each button is styled on its own, so at most one of them, the one matching
        // savedResponse, gets a filled style.
        rootView.findViewById<ButtonView>(R.id.rsvp_yes_button).apply {
            setButtonFromStyle(getButtonStyle(RsvpResponse.YES))
        }

        rootView.findViewById<ButtonView>(R.id.rsvp_maybe_button).apply {
            setButtonFromStyle(getButtonStyle(RsvpResponse.MAYBE))
        }

        rootView.findViewById<ButtonView>(R.id.rsvp_no_button).apply {
            setButtonFromStyle(getButtonStyle(RsvpResponse.NO))
        }
    }

    /**
     * Stays null until setOnRsvpClickListener is called. The setter returns this, so it can be
     * chained after the constructor.
     */
    private var responseListener: MNBiConsumer<EventRSVPComponent, String>? = null
    fun setOnRsvpClickListener(listener: MNBiConsumer<EventRSVPComponent, String>): EventRSVPComponent {
        this.responseListener = listener
        return this
    }

    // Picks the button style for a response: selected or not, dimmed or not
    private fun getButtonStyle(response: String): Int {
        val isSelected = (response == model.savedResponse)
        // Only "yes" and "maybe" can dim; "no" always gets FILL_GREY_4 or OUTLINE_G4.
        val buttonShouldDim = model.shouldDimGoingMaybeOptions && (response.isEqualAny(RsvpResponse.YES, RsvpResponse.MAYBE))
        // For example, with savedResponse YES and dimming on, YES gets FILL_GREY_5, MAYBE gets
        // OUTLINE_G5 and NO gets OUTLINE_G4. A savedResponse that matches none of the three leaves
        // every button outlined.
        return if (isSelected) {
            if (buttonShouldDim) ButtonStyle.FILL_GREY_5 else ButtonStyle.FILL_GREY_4
        } else {
            if (buttonShouldDim) ButtonStyle.OUTLINE_G5 else ButtonStyle.OUTLINE_G4
        }
    }
}
