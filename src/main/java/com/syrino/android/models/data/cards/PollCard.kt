/*
 * Abstract base for poll cards. Subclasses supply the background and foreground colours, and this
 * class styles the poll info text. The vote count and the location and date text are joined into
 * one line, styled by the card's contrast style.
 */
package com.syrino.android.models.data.cards

import com.syrino.android.R
import com.syrino.android.extensions.getPluralTemplate
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.utils.MNColor
import com.syrino.android.views.component.generic.TextComponent

abstract class PollCard protected constructor(card: FeedCard) : PostCard(card) {

    fun setupPollInfoText(component: TextComponent) {
        // Mode 0 is passed on to buildLocationAndDateText.
        setupLegacyPollInfoText(component, 0)
    }

    @Deprecated("This is only to be used by legacy populators")
    fun setupLegacyPollInfoText(component: TextComponent, mode: Int) {
        // Text style chosen by the card's contrast style
        val style = when (this.card.contrastStyle) {
            1 -> 121
            2 -> 122
            else -> 120
        }
        val model = component
            .setStyle(style)
            .setHorizontalAlignment(1)
            .withDefaultHorizontalMargins()
            .withTopMarginRes(R.dimen.pixel_2dp)
            .model
        model.setThemeContext(card.contextTheme).text = buildVotesText(mode)
    }

    abstract fun getBackgroundColor(): Int

    abstract fun getForegroundColor(): Int

    fun getPollSelectorBackgroundColor(): Int {
        // The selector is darker (alpha 50) unless the theme's button colour is light.
        return if (contextTheme.isButtonColorLight) MNColor.black_alpha20 else MNColor.black_alpha50
    }


    private fun buildVotesText(mode: Int): String {
        // totalResponse is passed twice: once to pick the plural form, once to fill the template.
        return getPluralTemplate(
            R.plurals.x_votes_with_bullet_template,
            card.totalResponse, card.totalResponse
        ) + " " + buildLocationAndDateText(mode)
    }
}
