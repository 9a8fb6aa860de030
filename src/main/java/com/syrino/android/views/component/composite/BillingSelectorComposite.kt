/*
 * Provides a collapsible billing-address section where the user either keeps a saved address or
 * enters a new one in an embedded BillingAddressComposite. Two check boxes in one CheckboxGroup
 * make the choice, and toggling them shows or hides the form and rechecks whether the Next button
 * may be enabled. The button starts disabled. It is re-enabled only through canSubmit, from the
 * toggle handler and from the form's completion listener. getCurrentlySelectedAddress tells the
 * caller which of the model's two addresses applies.
 */
package com.syrino.android.views.component.composite

import android.view.View

import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.composite.BillingAddressModel
import com.syrino.android.models.component.composite.BillingSelectorModel
import com.syrino.android.models.component.generic.CheckBoxModel
import com.syrino.android.models.component.generic.CheckboxGroup
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.data.BillingAddress
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.CheckBoxComponent
import com.syrino.android.views.component.generic.CollapsibleContainerComponent
import com.syrino.android.views.component.generic.ContainerComponent

class BillingSelectorComposite(model: BillingSelectorModel) :
    CollapsibleContainerComponent<BillingSelectorComposite, BillingSelectorModel>(model) {

    private val billingAddressForm: BillingAddressComposite = BillingAddressComposite(BillingAddressModel()).withTopMarginRes(R.dimen.pixel_16dp)

    private val savedAddressCheckBox: CheckBoxComponent
    private val savedAddressContainer: ContainerComponent = ContainerComponent.create()
    private val newAddressCheckBox: CheckBoxComponent
    private val addressChoiceGroup: CheckboxGroup
    private val submitButton: ButtonComponent

    init {
        savedAddressCheckBox = CheckBoxComponent(CheckBoxModel()).setStyle(1).setColorStyle(getColorStyle()).withTopMarginRes(R.dimen.pixel_16dp)
        newAddressCheckBox = CheckBoxComponent(CheckBoxModel().setText(R.string.change_address)).setStyle(1).setColorStyle(getColorStyle())

        // The saved-address box is the group's first entry, so isFirstSelected and toggleFirst
        // below refer to it.
        addressChoiceGroup = CheckboxGroup(listOf(savedAddressCheckBox, newAddressCheckBox))

        submitButton = ButtonComponent.create(R.string.next, ButtonStyle.FILL_NETWORK).withTopMarginRes(R.dimen.pixel_8dp).apply {
            this.model.apply {
                markDisabled()
                setOnClickHandler {
                    // Signals on the model passed to the constructor
                    model.signalNextButtonClick()
                }
            }
        }
    }

    fun getCurrentlySelectedAddress(): BillingAddress = if (savedAddressSelected()) model.savedAddress else model.newAddress

    override fun onInitializeLayout(view: View) {
        super.onInitializeLayout(view)
        model.headerText = getString(R.string.billing_address)

        addressChoiceGroup.setToggleHandler {
            billingAddressForm.model.toggleGone(addressChoiceGroup.isFirstSelected())
            submitButton.model.markEnabled(canSubmit())
        }

        savedAddressContainer.addChild(savedAddressCheckBox).addChild(newAddressCheckBox)

        addChild(savedAddressContainer)
        addChild(billingAddressForm)
        addChild(submitButton)

        // Without a saved address the choice boxes are hidden, leaving only the new-address form.
        if (!model.hasSavedAddress()) savedAddressContainer.model.gone()
    }

    override fun onRenderLayout() {
        super.onRenderLayout()

        billingAddressForm.model.style = model.contrastStyle

        savedAddressCheckBox.setColorStyle(getColorStyle())
            .setTextColorStyle(getTextColorStyle())

        newAddressCheckBox.setColorStyle(getColorStyle())
            .setTextColorStyle(getTextColorStyle())

        if (model.hasSavedAddress()) {
            savedAddressContainer.model.show()

            // This also runs when no box is selected yet, because savedAddressSelected treats that
            // case as choosing the saved address.
            if (savedAddressSelected()) addressChoiceGroup.toggleFirst()
        } else {
            savedAddressContainer.model.toggleGone(true)
            billingAddressForm.model.show()
        }
    }

    override fun onPopulateView() {
        super.onPopulateView()

        if (model.hasSavedAddress()) savedAddressCheckBox.model.setText(model.savedAddress.toDisplayString())

        billingAddressForm.model.apply {
            // Every completion flip of the form rechecks canSubmit, so the button turns on once
            // the new address is full.
            formCompletionListener = { _, _ -> submitButton.model.markEnabled(canSubmit()).markDirty()}
            billingAddress = model.newAddress
            countriesList = model.countries
        }
    }

    /**
     * True only when a saved address exists and either its box is checked or nothing is checked
     * yet. Example: a saved address with no selection gives true; no saved address gives false
     * whatever is checked.
     */
    fun savedAddressSelected() : Boolean = (model.hasSavedAddress() && (addressChoiceGroup.isFirstSelected() || !addressChoiceGroup.hasSelection()))

    fun performValidation() = billingAddressForm.performValidation()

    fun setAddressFormReadOnly(readOnly: Boolean): BillingSelectorComposite = apply { billingAddressForm.setReadOnlyMode(readOnly) }

    fun getFirstErrorScrollTarget(): View? = billingAddressForm.getFirstErrorScrollTarget()?.rootView

    /**
     * A contrastStyle of 0 gives color style 1, and any other value gives 0.
     */
    private fun getColorStyle() = if (model.contrastStyle == 0) 1 else 0

    private fun getTextColorStyle() = if (model.contrastStyle == 0) 4 else 0

    /**
     * Unlike savedAddressSelected, this needs the saved box actually checked. With nothing
     * checked, the button enables only once the new address is full.
     */
    private fun canSubmit() = addressChoiceGroup.isFirstSelected() || billingAddressForm.model.billingAddress.isFull

}
