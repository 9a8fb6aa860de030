/*
 * Displays the price section's lines and confirm button from a PriceBreakdownModel filled
 * elsewhere. Taps on the switch line and the confirm button are passed to listeners set from
 * outside. Children are added once in onInitializeLayout, in display order; each populate copies
 * the model's texts and button state into them.
 */
package com.syrino.android.views.component.composite

import android.view.View
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.composite.PriceBreakdownModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.CollapsibleContainerComponent
import com.syrino.android.views.component.generic.TextComponent

/**
 * The price section: plan and price, free trial, tax and total, a link to the bundle's other plan
 * and the confirm button. PriceBreakdownDriver fills the model.
 */
class PriceBreakdownComposite(model: PriceBreakdownModel) :
    CollapsibleContainerComponent<PriceBreakdownComposite, PriceBreakdownModel>(model)
{
    private val planText = TextComponent.create("", 3211552)
    private val trialText = TextComponent.create("", 3211520)
    private val taxText = TextComponent.create("", 3211520)
    private val totalText = TextComponent.create("", 3211552)
    private val toggleText = TextComponent.create("", 3211520)
    private val confirmButton = ButtonComponent.create(R.string.confirm, ButtonStyle.FILL_NETWORK).withTopMarginRes(R.dimen.pixel_16dp)

    private var toggleListener: MNConsumer<PriceBreakdownComposite>? = null
    private var confirmListener: MNConsumer<PriceBreakdownComposite>? = null

    fun setOnToggleClickListener(listener: MNConsumer<PriceBreakdownComposite>): PriceBreakdownComposite = apply { toggleListener = listener }

    fun setOnConfirmClickListener(listener: MNConsumer<PriceBreakdownComposite>): PriceBreakdownComposite = apply { confirmListener = listener }

    override fun onInitializeLayout(view: View)
    {
        super.onInitializeLayout(view)
        model.headerText = getString(R.string.price_breakdown)

        // The handlers read the listener fields at tap time, so listeners set after layout still
        // take effect.
        toggleText.model.setOnClickHandler { MNCallback.safeInvoke(toggleListener, this) }
        confirmButton.model.setOnClickHandler { MNCallback.safeInvoke(confirmListener, this) }

        addChild(planText)
        addChild(trialText)
        addChild(taxText)
        addChild(totalText)
        addChild(toggleText)
        addChild(confirmButton)
    }

    override fun onPopulateView()
    {
        super.onPopulateView()

        planText.model.setText(model.planText)
        // The trial, tax and switch lines hide when their text is blank, so a plan with no trial
        // or a zero tax leaves no empty row. The plan and total lines always show.
        trialText.model.setText(model.trialText).toggleGone(model.trialText.isBlank())
        taxText.model.setText(model.taxText).toggleGone(model.taxText.isBlank())
        totalText.model.setText(model.totalText)
        toggleText.model.setText(model.toggleText).toggleGone(model.toggleText.isBlank())

        confirmButton.model.setTitle(model.confirmText).markEnabled(model.isConfirmEnabled)
        // Busy or idle is applied on every populate, so clearing the busy flag restores the
        // button.
        if (model.isConfirmBusy) confirmButton.model.markBusy() else confirmButton.model.markIdle()

        // All six children are marked dirty, including those whose text did not change.
        listOf(planText, trialText, taxText, totalText, toggleText, confirmButton).forEach { it.model.markDirty() }
    }
}
