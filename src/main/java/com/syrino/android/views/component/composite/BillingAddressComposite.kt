/*
 * Builds a billing-address form from five text fields and a country dropdown, and keeps the
 * BillingAddressModel in step with what the user types or picks. onSetupComponents registers the
 * children, onRenderLayout wires each field's input style, labels, keyboard actions and change
 * handlers, and onPopulateView copies the stored address back into the fields. Every text change
 * or country pick writes into the model and reruns updateFormCompletion, which signals the model
 * only when the form flips between complete and incomplete. performValidation sets error text per
 * field, and getFirstErrorScrollTarget then picks the first field that shows one.
 */
package com.syrino.android.views.component.composite

import android.text.InputType
import android.view.inputmethod.EditorInfo

import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.setAll
import com.syrino.android.models.component.composite.BillingAddressModel
import com.syrino.android.models.component.generic.DropdownModel
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.json.data.finance.BillingCountryData
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.callbacks.MNResponder
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.BaseCompositeComponent
import com.syrino.android.views.component.generic.DropdownComponent
import com.syrino.android.views.component.generic.EditComponent

class BillingAddressComposite(model: BillingAddressModel) :
    BaseCompositeComponent<BillingAddressComposite, BillingAddressModel>(model)
{

    private val addressModel: BillingAddressModel get() = this.model

    /**
     * Last completion state reported to the model; updateFormCompletion compares the address
     * against it so the signal fires only on a change.
     */
    private var formCompleted: Boolean = false

    private val addressLine1Field: EditComponent = EditComponent(EditModel())
    private val addressLine2Field: EditComponent = EditComponent(EditModel())
    private val cityField: EditComponent = EditComponent(EditModel())
    private val stateField: EditComponent = EditComponent(EditModel())
    private val zipCodeField: EditComponent = EditComponent(EditModel())
    private val countryDropdown: DropdownComponent<BillingCountryData> = DropdownComponent(DropdownModel())

    override fun onSetupComponents()
    {
        addComponent(addressLine1Field)
        addComponent(addressLine2Field)
        addComponent(cityField)
        addComponent(stateField)
        addComponent(zipCodeField)
        addComponent(countryDropdown)
    }

    override fun onRenderLayout()
    {
        addressLine1Field.setupEditField(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, addressLine2Field) {
            addressModel.addressLine1 = it
        }
        addressLine1Field.model.setTitleText(R.string.address_line_1)
        addressLine1Field.model.setHintText(R.string.address_line_1_hint)

        addressLine2Field.setupEditField(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, cityField) {
            addressModel.addressLine2 = it
        }
        addressLine2Field.model.setTitleText(R.string.address_line_2)
        addressLine2Field.model.setHintText(R.string.address_line_2_hint)

        cityField.setupEditField(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, stateField) {
            addressModel.city = it
        }
        cityField.model.setTitleText(R.string.address_city)
        cityField.model.setHintText(R.string.address_city_hint)

        stateField.setupEditField(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, zipCodeField) {
            addressModel.state = it
        }
        stateField.model.setTitleText(R.string.address_state)
        stateField.model.setHintText(R.string.address_state_hint)

        zipCodeField.setupEditField(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, countryDropdown) {
            addressModel.zipCode = it
        }
        zipCodeField.model.setTitleText(R.string.address_zip)
        zipCodeField.model.setHintText(R.string.address_zip_hint)

        // The entries are copied from the model's country list when this runs, so they reflect
        // countriesList as it is at render time. Picking a country stores the whole entry on the
        // model and rechecks completion.
        countryDropdown.model.apply {
            headerText = getString(R.string.address_country)
            hintText = getString(R.string.address_country_hint)
            style = model.style
            entries.setAll(addressModel.countriesList)
            onSelectedItemListener = {
                addressModel.country = it
                updateFormCompletion()
            }
        }
        // Shows each country entry by its countryName.
        countryDropdown.setCustomDataRenderer(MNResponder { it.countryName })
    }

    override fun onPopulateView()
    {
        addressLine1Field.model.inputText = model.billingAddress.addressLinePrimary
        addressLine2Field.model.inputText = model.billingAddress.addressLineSecondary
        cityField.model.inputText = model.billingAddress.city
        stateField.model.inputText = model.billingAddress.state
        zipCodeField.model.inputText = model.billingAddress.zipCode
        // Picks the entry whose countryCode equals the stored address's code.
        countryDropdown.model.setSelectedItemConditional { it.countryCode == model.billingAddress.countryCode }
    }

    /**
     * Causes the user's cursor to focus in on the top most input field.
     */
    fun setFocus(): BillingAddressComposite = this.also {
        addressLine1Field.requestFocus()
    }

    /**
     * Enables or disables all six inputs together and marks each one dirty.
     */
    fun setReadOnlyMode(readOnly: Boolean): BillingAddressComposite = this.also {
        addressLine1Field.model.markEnabled(!readOnly).markDirty()
        addressLine2Field.model.markEnabled(!readOnly).markDirty()
        cityField.model.markEnabled(!readOnly).markDirty()
        stateField.model.markEnabled(!readOnly).markDirty()
        zipCodeField.model.markEnabled(!readOnly).markDirty()
        countryDropdown.model.markEnabled(!readOnly).markDirty()
    }

    fun clearFields(): BillingAddressComposite = this.also {
        // Clears the model's stored values first, then empties each field's text or selection and
        // its error.
        model.clearAll()
        addressLine1Field.model.clearInputText().clearErrorText().markDirty()
        addressLine2Field.model.clearInputText().clearErrorText().markDirty()
        cityField.model.clearInputText().clearErrorText().markDirty()
        stateField.model.clearInputText().clearErrorText().markDirty()
        zipCodeField.model.clearInputText().clearErrorText().markDirty()
        countryDropdown.model.clearSelectedItem().clearErrorText().markDirty()
    }

    fun performValidation(): Boolean
    {
        var error = false

        // All old errors are cleared up front, so a field fixed since the last run loses its
        // message; only the failing checks below set a message again.
        addressLine1Field.model.clearErrorText().markDirty()
        addressLine2Field.model.clearErrorText().markDirty()
        cityField.model.clearErrorText().markDirty()
        stateField.model.clearErrorText().markDirty()
        zipCodeField.model.clearErrorText().markDirty()
        countryDropdown.model.clearErrorText().markDirty()

        val billingAddress = model.billingAddress

        if (billingAddress.addressLinePrimary.isBlank())
        {
            addressLine1Field.model.apply {
                errorText = getString(R.string.error_address_line1_blank)
                markDirty()
            }
            error = true
        }

        if (billingAddress.city.isBlank())
        {
            cityField.model.apply {
                errorText = getString(R.string.error_address_city_blank)
                markDirty()
            }
            error = true
        }

        if (billingAddress.zipCode.isBlank())
        {
            zipCodeField.model.apply {
                errorText = getString(R.string.error_address_zip_blank)
                markDirty()
            }
            error = true
        }

        if (billingAddress.countryCode.isBlank())
        {
            countryDropdown.model.apply {
                errorText = getString(R.string.error_address_country_blank)
                markDirty()
            }
            error = true
        }

        // Example: a blank city and a blank zip give two error messages and a false result.
        return !error
    }

    /**
     * Checks the fields in their layout order, top to bottom, so the caller gets the highest field
     * with an error; returns null when none has one.
     */
    fun getFirstErrorScrollTarget(): BaseComponent<*, *>? =
        when
        {
            addressLine1Field.model.hasErrorText -> addressLine1Field
            cityField.model.hasErrorText -> cityField
            stateField.model.hasErrorText -> stateField
            zipCodeField.model.hasErrorText -> zipCodeField
            countryDropdown.model.hasErrorText() -> countryDropdown
            else -> null
        }

    /**
     * Shared setup for every text field: trims input, sets an input limit of 100, and picks the
     * keyboard action from nextField.
     */
    private fun EditComponent.setupEditField(inputStyle: Int, nextField: BaseComponent<*, *>?, callback: MNConsumer<String>)
    {
        autoTrim = true
        this.inputStyle = inputStyle
        // A model style of 1 maps to field style ONBOARDING_FIXED_FIELD_SMALL. Any other value
        // maps to FIXED_FIELD_SMALL.
        style = if (addressModel.style == 1) EditComponent.Style.ONBOARDING_FIXED_FIELD_SMALL else EditComponent.Style.FIXED_FIELD_SMALL
        // A null nextField gives a Done key, otherwise Next. All five fields here pass a non-null
        // field, so each shows Next.
        imeOptions = if (nextField == null) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
        // Next moves focus to nextField; Done hides the keyboard and asks the model to submit the
        // form. Both return true as handled, and any other action returns false.
        editorActionHandler = { _, actionId, _ ->
            when(actionId)
            {
                EditorInfo.IME_ACTION_NEXT ->
                {
                    nextField?.requestFocus()
                    true
                }
                EditorInfo.IME_ACTION_DONE ->
                {
                    AppUtil.hideKeyboard()
                    addressModel.signalFormSubmit()
                    true
                }
                else -> false
            }
        }
        // Typing non-blank text clears an error shown on this field. The new text is then passed
        // to the callback and completion is rechecked.
        textChangeHandler = { _, text ->
            if (text.isNotBlank() && model.hasErrorText) model.apply { errorText = ""; markDirty() }
            callback.accept(text)
            updateFormCompletion()
        }
        model.inputLimit = 100
    }

    private fun updateFormCompletion()
    {
        // Example: filling the last required value makes complete true while formCompleted is
        // false, so signalFormCompleted(true) fires once. Later edits that keep the address full
        // send nothing until it becomes incomplete again.
        val complete = addressModel.billingAddress.isFull

        if (!complete && formCompleted) {
            formCompleted = false
            addressModel.signalFormCompleted(false)
        } else if (complete && !formCompleted) {
            formCompleted = true
            addressModel.signalFormCompleted(true)
        }
    }

    companion object
}
