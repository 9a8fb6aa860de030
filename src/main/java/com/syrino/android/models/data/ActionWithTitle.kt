package com.syrino.android.models.data

import androidx.annotation.StringRes
import com.syrino.android.extensions.getString
import com.syrino.android.presenters.callbacks.MNAction

/**
 * A titled action: a dialog button or a menu row and what it does (nothing but close, by default);
 * an action that keeps its dialog open does not dismiss it on click.
 */
class ActionWithTitle @JvmOverloads constructor(val title: String?, action: MNAction? = null, val dismissOnClick: Boolean = true)
{
    val action: MNAction = action ?: MNAction {}

    @JvmOverloads
    constructor(@StringRes titleRes: Int, action: MNAction? = null, dismissOnClick: Boolean = true) : this(titleRes.getString(), action, dismissOnClick)
}
