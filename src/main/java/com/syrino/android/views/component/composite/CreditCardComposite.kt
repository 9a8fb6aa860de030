/*
 * Builds a credit-card entry form out of seven child components (name, card number, CVC,
 * expiration, zip, country dropdown and tax ID) and keeps them in step with a CreditCardModel. The
 * init block creates the children, onSetupComponents registers them, onRenderLayout sets their
 * input types, masks, visibility and keyboard focus chain, and onPopulateView copies model values
 * into them. Each keystroke writes into the model through a per-field updater and then rechecks
 * form completion, signalling the model only when completion flips. performValidation sets error
 * texts, and getFirstErrorScrollTarget then picks the first field that has one. Card-edit mode
 * hides name, number and CVC and skips their checks, while collectTaxInformation shows the zip and
 * country fields and requires them.
 */
package com.syrino.android.views.component.composite

import android.text.InputType
import android.view.inputmethod.EditorInfo
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.setAll
import com.syrino.android.models.component.composite.CreditCardModel
import com.syrino.android.models.component.generic.DropdownModel
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.data.User
import com.syrino.android.models.json.data.finance.BillingCountryData
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.callbacks.MNResponder
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.utils.PaymentUtils
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.BaseCompositeComponent
import com.syrino.android.views.component.generic.DropdownComponent
import com.syrino.android.views.component.generic.EditComponent
import com.syrino.android.views.fragments.onboarding.Onboarding

class CreditCardComposite(model: CreditCardModel)
    : BaseCompositeComponent<CreditCardComposite, CreditCardModel>(model) {

    /**
     * Returns the composite's own model under a separate name, because inside nameField.apply or
     * model.apply blocks a bare `model` resolves to the child component's model instead.
     */
    private val cardModel: CreditCardModel
        get() {
            return model
        }

    /**
     * Last completion state reported to the model; updateFormCompletion compares against it so
     * signalFormCompleted fires only on a change, never on every keystroke.
     */
    private var formCompleted: Boolean = false

    private lateinit var nameField: EditComponent
    private lateinit var cardNumberField: EditComponent
    private lateinit var cvcField: EditComponent
    private lateinit var expirationField: EditComponent
    private lateinit var zipField: EditComponent
    private lateinit var countryDropdown: DropdownComponent<BillingCountryData>
    private lateinit var taxIdField: EditComponent

    /**
     * All seven children get fresh models here, so the lateinit fields are always set before any
     * other method can run.
     */
    init {
        nameField = EditComponent(EditModel())
        cardNumberField = EditComponent(EditModel())
        cvcField = EditComponent(EditModel())
        expirationField = EditComponent(EditModel())
        zipField = EditComponent(EditModel())
        countryDropdown = DropdownComponent(DropdownModel())
        taxIdField = EditComponent(EditModel())
    }

    fun setFocus(): CreditCardComposite
    {
        nameField.requestFocus()
        return this
    }

    /**
     * Enables or disables every child and marks each dirty so it redraws; the card model itself is
     * left untouched.
     */
    fun setReadOnlyMode(readOnly: Boolean): CreditCardComposite
    {
        nameField.model.markEnabled(!readOnly).markDirty()
        cardNumberField.model.markEnabled(!readOnly).markDirty()
        cvcField.model.markEnabled(!readOnly).markDirty()
        expirationField.model.markEnabled(!readOnly).markDirty()
        zipField.model.markEnabled(!readOnly).markDirty()
        countryDropdown.model.markEnabled(!readOnly).markDirty()
        taxIdField.model.markEnabled(!readOnly).markDirty()
        return this
    }

    /**
     * Clears the card model first, then empties each child's text and error; the dropdown has no
     * text, so its selected item is cleared instead.
     */
    fun clearFields(): CreditCardComposite {
        model.clearAll()
        nameField.model.clearInputText().clearErrorText().markDirty()
        cardNumberField.model.clearInputText().clearErrorText().markDirty()
        cvcField.model.clearInputText().clearErrorText().markDirty()
        expirationField.model.clearInputText().clearErrorText().markDirty()
        zipField.model.clearInputText().clearErrorText().markDirty()
        countryDropdown.model.clearSelectedItem().clearErrorText().markDirty()
        taxIdField.model.clearInputText().clearErrorText().markDirty()
        return this
    }

    /**
     * A signed-in user takes priority over onboarding credentials; when neither applies, neither
     * the model nor the field changes. Both the model and the field are written, since setting the
     * field's text here is not shown to pass through the text change handler.
     */
    fun prefillUsersName(): CreditCardComposite
    {
        when {
            User.hasCurrent() -> {
                model.name = User.current().fullName
                nameField.model.setInputText(model.name)
                nameField.model.markDirty()
            }
            Onboarding.isActive() -> {
                model.name = Onboarding.getUserCredentials().fullName
                nameField.model.setInputText(model.name)
                nameField.model.markDirty()
            }
        }
        return this
    }

    /**
     * Returns true only when no check failed. Error texts are cleared first so that a field fixed
     * since the last run loses its old message. Each field is tested for blank before validity, so
     * it shows at most one message.
     */
    fun performValidation(): Boolean {
        var hasErrors = false

        nameField.model.clearErrorText().markDirty()
        cardNumberField.model.clearErrorText().markDirty()
        cvcField.model.clearErrorText().markDirty()
        expirationField.model.clearErrorText().markDirty()
        zipField.model.clearErrorText().markDirty()
        countryDropdown.model.clearErrorText().markDirty()

        // In card-edit mode the name, number and CVC fields are hidden, so only the expiration and
        // tax checks below apply.
        if (!model.isForCardEdit) {
            if (model.name.isBlank()) {
                nameField.model.setErrorText(R.string.error_card_name_blank).markDirty()
                hasErrors = true
            }

            if (model.cardNumber.isBlank()) {
                cardNumberField.model.setErrorText(R.string.error_card_number_blank).markDirty()
                hasErrors = true
            } else if (!PaymentUtils.isValidCardNumber(model.cardNumber)) {
                cardNumberField.model.setErrorText(R.string.error_card_number_invalid).markDirty()
                hasErrors = true
            }

            if (model.cardCvc.isBlank()) {
                cvcField.model.setErrorText(R.string.error_card_cvc_blank).markDirty()
                hasErrors = true
            } else if (!PaymentUtils.isValidCvc(model.cardCvc)) {
                cvcField.model.setErrorText(R.string.error_card_cvc_invalid).markDirty()
                hasErrors = true
            }
        }

        if (model.cardExpiration.isBlank()) {
            expirationField.model.setErrorText(R.string.error_card_expire_date_blank).markDirty()
            hasErrors = true
        } else if (!PaymentUtils.isValidExpirationDate(model.cardExpiration)) {
            expirationField.model.setErrorText(R.string.error_card_expire_date_invalid).markDirty()
            hasErrors = true
        }

        if (model.collectTaxInformation)
        {
            if (model.billingAddress.zipCode.isBlank())
            {
                zipField.model.setErrorText(R.string.error_card_zip_blank).markDirty()
                hasErrors = true
            }

            if (model.billingAddress.countryCode.isBlank()) {
                // The dropdown's error is assigned as resolved text rather than by resource id.
                countryDropdown.model.errorText = getString(R.string.error_address_country_blank)
                countryDropdown.model.markDirty()
                hasErrors = true
            }
        }

        return !hasErrors
    }

    /**
     * Checks fields in display order and returns the first with an error, skipping name and number
     * in card-edit mode. The return type is EditComponent, so the country dropdown is never
     * returned.
     */
    fun getFirstErrorScrollTarget(): EditComponent?
    {
        if (nameField.model.hasErrorText && !model.isForCardEdit) return nameField
        if (cardNumberField.model.hasErrorText && !model.isForCardEdit) return cardNumberField
        if (cvcField.model.hasErrorText) return cvcField
        if (expirationField.model.hasErrorText) return expirationField
        if (zipField.model.hasErrorText) return zipField
        return null
    }

    /**
     * errorToggled is true only when error presence actually changes. For example, toggle=true
     * with no current error gives false != true, so true; a second identical call gives true !=
     * true, so false.
     */
    fun toggleTaxIdError(toggle: Boolean)
    {
        val model = taxIdField.model
        val errorToggled = model.hasErrorText != toggle
        val errorText = if (toggle) getString(R.string.error_tax_id_blank) else ""
        model.setErrorText(errorText)
        model.markDirty(errorToggled)
    }

    /**
     * Children are added in the order they appear on screen.
     */
    override fun onSetupComponents() {
        addComponent(nameField)
        addComponent(cardNumberField)
        addComponent(cvcField)
        addComponent(expirationField)
        addComponent(zipField)
        addComponent(countryDropdown)
        addComponent(taxIdField)
    }

    /**
     * Each field passes the next one as its focus target, giving the chain name, number, CVC,
     * expiration, then zip and country or tax ID; a null target turns the keyboard action into
     * Done.
     */
    override fun onRenderLayout() {
        nameField.apply {
            setupEditComponent(this, InputType.TYPE_CLASS_TEXT.or(InputType.TYPE_TEXT_FLAG_CAP_WORDS), cardNumberField) { updateName(it) }
            model.apply {
                toggleGone(cardModel.isForCardEdit)
                setTitleText(R.string.cc_name)
                setHintText(R.string.cc_name_hint)
            }
        }
        cardNumberField.apply {
            setupEditComponent(this, InputType.TYPE_CLASS_PHONE, cvcField) { updateCardNumber(it) }
            // Card number and expiration use opposite keepMaskFormat settings.
            keepMaskFormat = false
            model.apply {
                toggleGone(cardModel.isForCardEdit)
                inputMask = "[0000] [0000] [0000] [0000]"
                setTitleText(R.string.cc_number)
                setHintText(R.string.cc_number_hint)
            }
        }
        cvcField.apply {
            setupEditComponent(this, InputType.TYPE_CLASS_PHONE, expirationField) { updateCardCvc(it) }
            model.apply {
                toggleGone(cardModel.isForCardEdit)
                inputMask = "[0009]"
                setTitleText(R.string.cc_cvc)
                setHintText(R.string.cc_cvc_hint)
            }
        }
        expirationField.apply {
            // After expiration, focus goes to zip when tax information is collected, otherwise to
            // tax ID if the billing country has a tax exemption; with neither, the keyboard shows
            // Done and submits.
            setupEditComponent(this, InputType.TYPE_CLASS_PHONE, when {
                cardModel.collectTaxInformation -> zipField
                shouldShowVatIdField() -> taxIdField
                else -> null //in this case the next focus is null
            }) { updateCardExpiration(it) }
            keepMaskFormat = true
            model.apply {
                inputMask = "[00]/[00]"
                setTitleText(R.string.cc_expiration)
                setHintText(R.string.cc_expiration_hint)
            }
        }
        zipField.apply {
            setupEditComponent(this, InputType.TYPE_CLASS_TEXT, countryDropdown) { updatePostalCode(it) }
            model.apply {
                toggleGone(!cardModel.collectTaxInformation)
                inputMask = "[___-------]"
                setTitleText(R.string.cc_zip)
                setHintText(R.string.cc_zip_hint)
            }
        }
        countryDropdown.apply {
            // The dropdown labels each entry by its countryName.
            setCustomDataRenderer(MNResponder { item -> item.countryName })

            model.apply {

                toggleGone(!cardModel.collectTaxInformation)
                entries.setAll(cardModel.countriesList)
                style = cardModel.style
                headerText = getString(R.string.cc_country)
                hintText = getString(R.string.cc_country_hint)

                // Preselects the entry whose code matches the model's billing country code, if
                // any.
                setSelectedItemConditional {
                    it.countryCode == cardModel.billingAddress.countryCode
                }

                // Captured when the layout renders, so the listener below compares each new
                // selection against the tax-ID visibility at that render.
                val taxExistenceState = shouldShowVatIdField()

                onSelectedItemListener = {
                    val newCountry = it
                    cardModel.country = newCountry
                    updateFormCompletion()

                    if (taxExistenceState != shouldShowVatIdField()) {
                        // When a new country changes whether the tax ID field should show, the
                        // card model is marked dirty, and focus moves to tax ID if it is now
                        // visible.
                        cardModel.markDirty()
                        if (shouldShowVatIdField()) taxIdField.requestFocus()
                    }
                }
            }
        }
        taxIdField.apply {
            setupEditComponent(this, InputType.TYPE_CLASS_TEXT, null) { updateTaxExemptionId(it) }
            model.apply {
                // Tax ID is visible only when the billing country has a tax exemption.
                toggleGone(!shouldShowVatIdField())
                setTitleText(R.string.cc_tax_id_optional)
                setHintText(R.string.cc_tax_id_hint)
                inputLimit = 25
            }
        }
    }

    private fun updateName(name: String) {
        cardModel.name = name
    }

    private fun updateCardNumber(cardNumber: String) {
        cardModel.cardNumber = cardNumber
    }

    private fun updateCardCvc(cvc: String) {
        cardModel.cardCvc = cvc
    }

    private fun updateCardExpiration(expiration: String) {
        cardModel.cardExpiration = expiration
    }

    private fun updatePostalCode(postalCode: String) {
        cardModel.postalCode = postalCode
    }

    private fun updateTaxExemptionId(id: String) {
        cardModel.taxExemptionId = id
    }

    /**
     * The edit fields take their text straight from the model; the dropdown renders itself because
     * its selection comes from the matcher set in onRenderLayout.
     */
    override fun onPopulateView() {
        nameField.model.setInputText(model.name)
        cardNumberField.model.setInputText(model.cardNumber)
        cvcField.model.setInputText(model.cardCvc)
        expirationField.model.setInputText(model.cardExpiration)
        zipField.model.setInputText(model.billingAddress.zipCode)
        taxIdField.model.setInputText(model.billingAddress.taxId)
        countryDropdown.renderAndPopulate()
    }

    /**
     * Drives tax ID visibility, the expiration field's next focus and the dropdown listener's
     * comparison.
     */
    private fun shouldShowVatIdField(): Boolean
    {
        return model.billingAddress.countryHasTaxExemption
    }

    /**
     * Shared setup for every edit field: trimming, input type, style, keyboard action and the text
     * change pipeline.
     */
    private fun setupEditComponent(
        editComponent: EditComponent,
        inputType: Int,
        nextFocusElement: BaseComponent<*, *>?,
        textChangeHandler: MNConsumer<String>
    ) {

        //EditText setup
        editComponent.apply {
            autoTrim = true
            inputStyle = inputType

            // A card model style of 1 picks the onboarding variant; any other value gets the
            // standard small fixed field.
            style = if (cardModel.style == 1) EditComponent.Style.ONBOARDING_FIXED_FIELD_SMALL else EditComponent.Style.FIXED_FIELD_SMALL
            // Done for the last field in the chain, Next for the others.
            imeOptions = if(nextFocusElement == null) EditorInfo.IME_ACTION_DONE
                else EditorInfo.IME_ACTION_NEXT

            // Reports true only for Next and Done, so other actions fall through to default
            // handling. Done hides the keyboard and tells the model the form was submitted.
            editorActionHandler = { _, actionId, _ ->
                var result = true

                when (actionId) {
                    EditorInfo.IME_ACTION_NEXT -> nextFocusElement?.requestFocus()
                    EditorInfo.IME_ACTION_DONE -> {
                        AppUtil.hideKeyboard()
                        cardModel.signalFormSubmit()
                    }
                    else -> result = false
                }

                result
            }

            // Removes a shown error as soon as non-blank text is typed, then updates the model
            // before checking completion, so areAllMandatoryFieldsCompleted sees the new value.
            this.textChangeHandler = { _, text ->
                if (!text.isBlank() && model.hasErrorText) {
                    model.setErrorText("")
                    model.markDirty()
                }
                textChangeHandler.accept(text)
                updateFormCompletion()
            }
        }
    }

    /**
     * Signals the form completion state whenever it changes.
     */
    private fun updateFormCompletion() {
        // For example, when the last mandatory field is filled the result turns true while the
        // stored flag is false, so true is signalled once; later typing that keeps the form
        // complete signals nothing.
        val formCompleted = model.areAllMandatoryFieldsCompleted()
        if (!formCompleted && this.formCompleted) {
            this.formCompleted = false
            cardModel.signalFormCompleted(false)
        } else if (formCompleted && !this.formCompleted) {
            this.formCompleted = true
            cardModel.signalFormCompleted(true)
        }
    }

    companion object
}
