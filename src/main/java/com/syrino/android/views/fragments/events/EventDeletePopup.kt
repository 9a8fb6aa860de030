/*
 * Builds a popup that asks the user to confirm deleting an event, using the EventCard passed in
 * the fragment arguments. onSetupComponents adds a title, a body text, one bullet for each
 * non-blank line from bodyLines and a continue button. headerTitle, bodyText and bodyLines each
 * choose their strings from whether the event is a Zoom type and whether it recurs. Pressing
 * continue opens EventMessageAllPopup for deletion with the same card. Instances should come from
 * create so that the "card" argument is set before card is first read.
 */
package com.syrino.android.views.fragments.events

import android.os.Bundle

import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.Event
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.views.component.generic.BulletTextComponent
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.PopupNavigation

import timber.log.Timber

@PopupNavigation
class EventDeletePopup : FullComponentFragment() {
    /**
     * Lazy so the arguments are read on first use, after create has stored them, with
     * EventCard.create() given as the fallback value.
     */
    private val card: EventCard by lazy { getArgumentSafe("card", EventCard.create()) }
    private val event: Event by lazy { card.event }
    private val titleModel: TitleModel = TitleModel.createFor(this)
            .setCornerStyle(1)
            .setColorStyle(0)

    override fun onSetupComponents() {
        TitleComponent(titleModel.apply { setTitle(headerTitle) }).attachToFragment(this)
        addBodyComponent(TextComponent.create(bodyText, 4260864)
                .withTopMarginRes(R.dimen.pixel_40dp)
                .withHorizontalMarginsRes(R.dimen.pixel_16dp)
                .withBottomMarginRes(R.dimen.pixel_24dp))
        addBulletLines()

        addFooterComponent(ButtonComponent(ButtonModel()
                .setTitle(R.string.continue_text)
                .setThemeContext(card.event.spaceTag)
                .setOnClickHandler { onContinueClicked(it) })
                .setStyle(ButtonStyle.FILL_SPACE)
                .withHorizontalMarginsRes(R.dimen.pixel_16dp)
                .withBottomMarginRes(R.dimen.pixel_18dp))
    }

    /**
     * The deletion continues in EventMessageAllPopup, which gets the same card.
     */
    private fun onContinueClicked(model: ButtonModel) {
        Timber.d("Continue Selected")
        EventMessageAllPopup.createForDelete(card).show()
    }

    private val headerTitle: String
        get() {
            // Only a non-recurring Zoom event gets the Zoom title. Recurring Zoom events and
            // non-Zoom events both get the repeat-event title.
            return getString(when {
                event.isZoomType && !event.isRecurring -> R.string.delete_zoom_event
                else -> R.string.delete_repeat_event
            })
        }

    private val bodyText: String
        get() {
            return getString(when {
                event.isZoomType && !event.isRecurring -> R.string.event_exists_in_zoom
                else -> R.string.this_means_that
            })
        }

    private val bodyLines: List<String>
        get() {
            val lines: MutableList<String> = mutableListOf()
            // Branch order matters: the combined recurring-and-Zoom case must come before plain
            // isRecurring, or recurring Zoom events would lose their Zoom line. For example, a
            // recurring Zoom event gives three lines, a recurring non-Zoom event gives two, and
            // every non-recurring event takes the else branch.
            when {
                event.isRecurring && event.isZoomType -> {
                    lines.add(getString(R.string.if_delete_repeat_event_all_deleted))
                    lines.add(getStringTemplate(R.string.meetings_delete_on_zoom_us_template
                            , event.getZoomSubtype(true)))
                    lines.add(getString(R.string.event_delete_cannot_undo))
                }

                event.isRecurring -> {
                    lines.add(getString(R.string.if_delete_repeat_event_all_deleted))
                    lines.add(getString(R.string.event_delete_cannot_undo))
                }

                else -> {
                    lines.add(getStringTemplate(R.string.meeting_delete_on_zoom_us_template
                            , event.getZoomSubtype()))
                    lines.add(getStringTemplate(R.string.event_delete_cannot_undo_in_space_template
                            , event.spaceTag.name))
                }
            }
            return lines
        }

    /** Adds one bullet per non-blank body line. */
    private fun addBulletLines() {
        // Blank strings are skipped, so an empty resolved line adds no bullet.
        bodyLines.forEach {
            if (!it.isBlank()) {
                addBodyComponent(BulletTextComponent.createTextBullet(it, 4)
                        .withHorizontalMarginsRes(R.dimen.pixel_16dp))
            }
        }
    }

    companion object {
        fun create(card: EventCard): EventDeletePopup {
            val fragment = EventDeletePopup()
            // Reuses any existing arguments bundle instead of replacing it, so earlier arguments
            // are kept. The card must be Serializable for putSerializable.
            val arguments = fragment.arguments ?: Bundle()
            arguments.putSerializable("card", card)
            fragment.arguments = arguments
            return fragment
        }
    }
}
