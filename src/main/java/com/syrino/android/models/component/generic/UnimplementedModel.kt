package com.syrino.android.models.component.generic

import com.syrino.android.models.component.BaseComponentModel

/**
 * A debug message shown where a card or component is not implemented.
 */
class UnimplementedModel : BaseComponentModel<UnimplementedModel>()
{
    var message: String = ""
    var allowDismiss: Boolean = true
}
