/*
 * Builds a payment step where the user picks either a saved card or a new card typed into an
 * embedded card form. A Next button is enabled only when that choice allows it. The two checkboxes
 * form a CheckboxGroup whose first box stands for the saved card. Its toggle handler and the
 * form's completion listener both re-evaluate Next through canSubmit. The form writes into
 * creditCardModel, which savedCardSelected, isSelectedCardValid and buildValidatedCard read to
 * decide which card the purchase gets. Children are built in the constructor but added and wired
 * in onInitializeLayout.
 */
package com.syrino.android.views.component.composite

import android.view.View
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.component.composite.CreditCardModel
import com.syrino.android.models.component.composite.PaymentSelectorModel
import com.syrino.android.models.component.generic.CheckBoxModel
import com.syrino.android.models.component.generic.CheckboxGroup
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.Card
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.utils.PaymentUtils
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.CheckBoxComponent
import com.syrino.android.views.component.generic.CollapsibleContainerComponent
import com.syrino.android.views.component.generic.ContainerComponent

/**
 * The payment section, built like BillingSelectorComposite: the saved card or a new one typed into
 * the card form, and a Next button.
 */
class PaymentSelectorComposite(model: PaymentSelectorModel) :
    CollapsibleContainerComponent<PaymentSelectorComposite, PaymentSelectorModel>(model)
{
    /** The new card's values, which the purchase reads. */
    val creditCardModel = CreditCardModel()

    private val cardForm: CreditCardComposite = CreditCardComposite(creditCardModel).withTopMarginRes(R.dimen.pixel_16dp)
    private val savedCardCheckBox: CheckBoxComponent
    private val savedCardContainer: ContainerComponent = ContainerComponent.create()
    private val newCardCheckBox: CheckBoxComponent
    private val cardChoiceGroup: CheckboxGroup
    private val submitButton: ButtonComponent

    init
    {
        // Both boxes get the inverse of the model's contrast style through getColorStyle;
        // onRenderLayout sets it again along with the text colour, so a later contrast change also
        // reaches them.
        savedCardCheckBox = CheckBoxComponent(CheckBoxModel()).setStyle(1).setColorStyle(getColorStyle()).withTopMarginRes(R.dimen.pixel_16dp)
        newCardCheckBox = CheckBoxComponent(CheckBoxModel().setText(R.string.use_new_card)).setStyle(1).setColorStyle(getColorStyle())

        // The first box is the saved card, the second the new one.
        cardChoiceGroup = CheckboxGroup(listOf(savedCardCheckBox, newCardCheckBox))

        // Next starts disabled; canSubmit enables it later, from the toggle handler or from the
        // form's completion listener.
        submitButton = ButtonComponent.create(R.string.next, ButtonStyle.FILL_NETWORK).withTopMarginRes(R.dimen.pixel_8dp).apply {
            this.model.apply {
                markDisabled()
                setOnClickHandler { model.signalNextButtonClick() }
            }
        }
    }

    /**
     * With no explicit choice, a saved card counts as selected.
     */
    fun savedCardSelected(): Boolean = model.hasSavedCard() && (cardChoiceGroup.isFirstSelected() || !cardChoiceGroup.hasSelection())

    /**
     * A saved card passes as it is. A new card must have every mandatory field filled and must
     * also pass the number, CVC and expiry checks in PaymentUtils.
     */
    val isSelectedCardValid: Boolean
        get() = savedCardSelected() || (creditCardModel.areAllMandatoryFieldsCompleted()
            && PaymentUtils.isValidCardNumber(creditCardModel.cardNumber)
            && PaymentUtils.isValidCvc(creditCardModel.cardCvc)
            && PaymentUtils.isValidExpirationDate(creditCardModel.cardExpiration))

    /**
     * For a new card, non-digits are dropped before the last four are taken, so "4242 4242 4242
     * 1234" gives "1234". A saved card with no last4 yields an empty string.
     */
    fun getSelectedCardLast4Digits(): String =
        if (savedCardSelected()) model.savedCard?.last4.orEmpty() else creditCardModel.cardNumber.filter { it.isDigit() }.takeLast(4)

    fun performValidation() = cardForm.performValidation()

    /** The saved card, or the entered one once the form is valid; null (errors shown) otherwise. */
    fun buildValidatedCard(): Card? = when
    {
        savedCardSelected() -> model.savedCard
        !performValidation() -> null
        else -> Card().apply {
            // Splits on "/" and parses each trimmed part, with a non-number becoming 0. For "08 /
            // 27" this gives [8, 27], so expMonth is 8 and expYear is 2000 + 27 = 2027.
            val expiration = creditCardModel.cardExpiration.split("/").map { it.trim().toIntOrNull() ?: 0 }
            last4 = getSelectedCardLast4Digits()
            expMonth = expiration.first()
            expYear = 2000 + expiration.last()
        }
    }

    fun setCardFormReadOnly(readOnly: Boolean): PaymentSelectorComposite = apply { cardForm.setReadOnlyMode(readOnly) }

    fun toggleTaxIdError(toggle: Boolean)
    {
        cardForm.toggleTaxIdError(toggle)
    }

    fun getFirstErrorScrollTarget(): View? = cardForm.getFirstErrorScrollTarget()?.rootView

    override fun onInitializeLayout(view: View)
    {
        super.onInitializeLayout(view)
        model.headerText = getString(R.string.payment_method)

        // The form is hidden while the saved card is picked; Next is re-evaluated on every toggle.
        cardChoiceGroup.setToggleHandler {
            // toggleGone(true) hides the form exactly while the first box, the saved card, is on;
            // picking the new card or clearing both boxes shows it.
            cardForm.model.toggleGone(cardChoiceGroup.isFirstSelected())
            submitButton.model.markEnabled(canSubmit())
        }

        savedCardContainer.addChild(savedCardCheckBox).addChild(newCardCheckBox)

        addChild(savedCardContainer)
        addChild(cardForm)
        addChild(submitButton)

        if (!model.hasSavedCard()) savedCardContainer.model.gone()
    }

    override fun onRenderLayout()
    {
        super.onRenderLayout()

        creditCardModel.style = model.contrastStyle
        savedCardCheckBox.setColorStyle(getColorStyle()).setTextColorStyle(getTextColorStyle())
        newCardCheckBox.setColorStyle(getColorStyle()).setTextColorStyle(getTextColorStyle())

        // With a saved card in use, toggleFirst runs on each render so the group matches
        // savedCardSelected, which treats no choice as the saved card. With no saved card, the
        // form is forced visible because there is nothing else to pick.
        if (model.hasSavedCard())
        {
            savedCardContainer.model.show()
            if (savedCardSelected()) cardChoiceGroup.toggleFirst()
        }
        else
        {
            savedCardContainer.model.toggleGone(true)
            cardForm.model.show()
        }
    }

    override fun onPopulateView()
    {
        super.onPopulateView()

        model.savedCard?.let { savedCardCheckBox.model.setText(getStringTemplate(R.string.card_ending_in_template, it.brand, it.last4)) }

        creditCardModel.apply {
            billingAddress = model.billingAddress
            countriesList = model.countries
            collectTaxInformation = model.isCollectTaxInformation
            // Both listeners are replaced on every populate, so only the latest pair is active.
            formCompletionListener = MNConsumer { submitButton.model.markEnabled(canSubmit()).markDirty() }
            formSubmitListener = MNConsumer { model.signalNextButtonClick() }
        }
    }

    /**
     * Contrast style 0 maps to colour style 1 and any other value to 0; the text style below maps
     * 0 to 4 the same way.
     */
    private fun getColorStyle() = if (model.contrastStyle == 0) 1 else 0

    private fun getTextColorStyle() = if (model.contrastStyle == 0) 4 else 0

    /**
     * Looser than isSelectedCardValid: a complete form enables Next before the number, CVC and
     * expiry checks pass.
     */
    private fun canSubmit() = savedCardSelected() || creditCardModel.areAllMandatoryFieldsCompleted()
}
