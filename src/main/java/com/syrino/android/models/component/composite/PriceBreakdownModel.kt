package com.syrino.android.models.component.composite

import com.syrino.android.models.component.generic.CollapsibleContainerModel

/**
 * The price section's lines, as PriceBreakdownDriver words them, and its confirm button.
 */
class PriceBreakdownModel : CollapsibleContainerModel()
{
    var planText = ""
    var trialText = ""
    var taxText = ""
    var totalText = ""
    var toggleText = ""
    var confirmText = ""
    var isConfirmEnabled = false
    var isConfirmBusy = false
}
