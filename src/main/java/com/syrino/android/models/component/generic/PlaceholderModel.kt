package com.syrino.android.models.component.generic

import com.syrino.android.models.component.BaseComponentModel

/**
 * A spinner that holds a place while content loads: light (for dark backgrounds) or dark, and
 * tall or short.
 */
class PlaceholderModel(val lightSpinner: Boolean, val tall: Boolean) : BaseComponentModel<PlaceholderModel>()
