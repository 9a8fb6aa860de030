package com.syrino.android.models.component.generic

import com.syrino.android.models.component.BaseComponentModel

/**
 * The model of a ViewComponent: its view carries its own content, so only the shared state.
 */
class ViewModel : BaseComponentModel<ViewModel>()
