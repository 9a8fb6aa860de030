package com.syrino.android.models.data

import androidx.annotation.StringRes
import com.syrino.android.extensions.getString
import com.syrino.android.presenters.callbacks.MNAction

/**
 * A titled action: a dialog button or a menu row and what it does (nothing but close, by default).
 */
class ActionWithTitle @JvmOverloads constructor(val title: String?, val action: MNAction = MNAction {})
{
    @JvmOverloads
    constructor(@StringRes titleRes: Int, action: MNAction = MNAction {}) : this(titleRes.getString(), action)
}
