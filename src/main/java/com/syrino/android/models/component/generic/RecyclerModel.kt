package com.syrino.android.models.component.generic

import com.syrino.android.models.component.BaseComponentModel

/**
 * The model of a RecyclerComponent: the list's own adapter holds its content.
 */
class RecyclerModel : BaseComponentModel<RecyclerModel>()
