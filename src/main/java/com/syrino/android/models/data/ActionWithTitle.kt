package com.syrino.android.models.data

import androidx.annotation.StringRes
import com.syrino.android.extensions.getString
import com.syrino.android.presenters.callbacks.MNAction

/**
 * A titled action: a dialog button or a menu row and what it does (nothing but close, by default);
 * an action that keeps its dialog open does not dismiss it on click.
 */
class ActionWithTitle(val title: String?, action: MNAction?, val dismissOnClick: Boolean)
{
    val action: MNAction = action ?: MNAction {}

    @JvmOverloads
    constructor(title: String?, action: MNAction? = null) : this(title, action, true)

    constructor(@StringRes titleRes: Int, action: MNAction?, dismissOnClick: Boolean) : this(titleRes.getString(), action, dismissOnClick)

    @JvmOverloads
    constructor(@StringRes titleRes: Int, action: MNAction? = null) : this(titleRes.getString(), action, true)
}
