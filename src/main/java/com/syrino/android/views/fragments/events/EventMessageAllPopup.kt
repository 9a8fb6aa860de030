/*
 * Builds a popup with one switch per RSVP answer, a message field and a button that either
 * messages the event's members or deletes the event. The switches edit the selected list taken
 * from the arguments. The button sends that list and the trimmed message, either as a POST to the
 * event's messages endpoint or through the card's deleteWithMessage. On success a toast is shown
 * and the popup closes. On failure the button becomes idle again and an error dialog is shown.
 * create and createForDelete set the arguments that the lazy fields read.
 */
package com.syrino.android.views.fragments.events

import com.syrino.android.R
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.component.generic.SwitchModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.constants.RsvpResponse
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.EditComponent
import com.syrino.android.views.component.generic.SwitchComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.PopupNavigation
import com.syrino.android.views.utils.DialogUtil
import timber.log.Timber

/**
 * Writes one message to the members of an event by their RSVP answers. For a delete, the event
 * (or only its current instance) is deleted and the message goes to the chosen members with it.
 */
@PopupNavigation
class EventMessageAllPopup : FullComponentFragment()
{
    /**
     * Each lazy field falls back to a default when its argument is missing: an empty card, a
     * whole-event scope and message mode.
     */
    private val card: EventCard by lazy { getArgumentSafe("card", EventCard.create()) }
    private val singleInstance by lazy { getArgumentSafe("single_instance", false) }
    private val forDelete by lazy { getArgumentSafe("delete", false) }
    /**
     * This list is changed in place by the switches and sent as the chosen answers. When the
     * argument is missing it starts empty, which blocks a plain message until a switch is turned
     * on.
     */
    private val selected by lazy { getArgumentSafe("options", arrayListOf<String>()) }
    /**
     * The edit and button models are fields so that onSendClicked can read the typed text and
     * change the button's state.
     */
    private val messageModel = EditModel()
    private val sendModel = ButtonModel()

    override fun onSetupComponents()
    {
        TitleComponent(TitleModel.createFor(this).setCornerStyle(1).setColorStyle(0)
                           .setTitle(getString(if (forDelete) R.string.delete_event else R.string.message_attendees)))
            .attachToFragment(this)
        // The switches always appear as YES, MAYBE, NO, NONE. Each one starts on when its answer
        // is already selected; with create's defaults, YES and MAYBE start on.
        listOf(RsvpResponse.YES, RsvpResponse.MAYBE, RsvpResponse.NO, RsvpResponse.NONE).forEach { rsvp ->
            val switch = SwitchModel().apply {
                title = RsvpResponse.getShortDisplayString(rsvp)
                isToggled = rsvp in selected
            }
            switch.setOnToggleHandler { onOptionToggled(rsvp, it) }
            addBodyComponent(SwitchComponent(switch).withHorizontalMarginsRes(R.dimen.pixel_16dp))
        }
        messageModel.setHintText(R.string.event_message_hint)
        addBodyComponent(EditComponent(messageModel).withHorizontalMarginsRes(R.dimen.pixel_16dp))
        addFooterComponent(ButtonComponent(sendModel
                                               .setTitle(if (forDelete) R.string.delete else R.string.send)
                                               .setThemeContext(card.event.spaceTag)
                                               .setOnClickHandler { onSendClicked(it) })
                               .setStyle(ButtonStyle.FILL_SPACE)
                               .withHorizontalMarginsRes(R.dimen.pixel_16dp)
                               .withBottomMarginRes(R.dimen.pixel_18dp))
    }

    /** The switch has already flipped its model. */
    private fun onOptionToggled(rsvp: String, model: SwitchModel)
    {
        // Removing before re-adding keeps each answer in the list at most once, however often its
        // switch is flipped.
        selected.remove(rsvp)
        if (model.isToggled) selected.add(rsvp)
    }

    private fun onSendClicked(button: ButtonModel)
    {
        // Trimmed, so a message of only spaces counts as empty.
        val message = messageModel.inputText.trim()
        // Without a message there is nothing to send; a delete may go without one.
        if (!forDelete && (message.isEmpty() || selected.isEmpty())) return
        // The button is marked busy before the request. Only the error path marks it idle, because
        // success closes the popup.
        button.markBusy()
        val onError = MNConsumer<CommandError> {
            button.markIdle()
            DialogUtil.showError(it)
        }
        if (forDelete)
        {
            // A delete goes ahead even with an empty message or no selected answers.
            card.deleteWithMessage(this, singleInstance, selected, message, { onDone(R.string.deleted) }, onError)
        }
        else
        {
            Timber.d("Messaging %s of event %d", selected, card.event.id)
            // The instance field carries card.instanceIndex only when the popup targets a single
            // instance; otherwise it is an empty string.
            NetworkPresenter.request(this, "POST", "events/${card.event.id}/messages",
                                     mapOf("rsvps" to selected, "message" to message,
                                           "instance" to if (singleInstance) card.instanceIndex else ""),
                                     Any::class.java, MNConsumer<Any> { onDone(R.string.message_sent) }, onError)
        }
    }

    private fun onDone(toast: Int)
    {
        ToastUtil.showNeutral(toast)
        // A deleted event closes the popups over it; the dismissal's broadcast refreshes the events lists.
        if (forDelete) FullScreenContainerDialog.dismissIfShowing() else FragmentNavigator.handleBackPressed()
    }

    companion object
    {
        // Both builders default to YES and MAYBE as preselected answers. JvmOverloads gives Java
        // callers the shorter signatures.
        @JvmStatic
        @JvmOverloads
        fun create(card: EventCard, singleInstance: Boolean = false,
                   preSelectedOptions: ArrayList<String> = arrayListOf(RsvpResponse.YES, RsvpResponse.MAYBE)): EventMessageAllPopup =
            EventMessageAllPopup().also {
                HackUtil.attachFragmentArgs(it, mapOf("card" to card, "single_instance" to singleInstance,
                                                      "options" to preSelectedOptions))
            }

        // Built through create, so a delete gets the same preselection, with the "delete" argument
        // added on top.
        @JvmStatic
        @JvmOverloads
        fun createForDelete(card: EventCard, singleInstance: Boolean = false): EventMessageAllPopup =
            create(card, singleInstance).also { HackUtil.attachFragmentArg(it, "delete", true) }
    }
}
