/*
 * Sends a tax lookup result to the payment selector's tax ID error toggle inverted, so a false
 * response turns the error on.
 */
package com.syrino.android.views.fragments.payment

import com.syrino.android.presenters.callbacks.MNConsumer

internal class TaxIdToggleConsumer(private val fragment: PaymentConfirmFragment) : MNConsumer<Boolean> {
  override fun accept(requestResponse: Boolean) {
    updateTaxIdError(requestResponse)
  }

  fun updateTaxIdError(requestResponse: Boolean) {
    fragment.paymentSelector.toggleTaxIdError(!requestResponse)
  }
}
