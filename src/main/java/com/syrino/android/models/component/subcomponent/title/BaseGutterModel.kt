/*
 * Supplies the margin, coachmark and color-alignment state shared by the gutter models. Its
 * setters return the concrete subtype T, so calls chain on subclasses. Margins can be set in
 * pixels directly or as dimension resources converted through getDp, with an 8dp resource as the
 * default on both sides.
 */
package com.syrino.android.models.component.subcomponent.title

import androidx.annotation.CallSuper
import androidx.annotation.DimenRes
import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.models.component.subcomponent.BaseSubComponentModel
import com.syrino.android.models.json.data.ThemeData

abstract class BaseGutterModel<T> : BaseSubComponentModel<T>()
{
    var leftMargin = 0
        private set

    var rightMargin = 0
        private set

    @Suppress("UNCHECKED_CAST")
    fun setLeftMargin(dimen : Int) : T
    {
        leftMargin = dimen
        // The cast is unchecked and holds only when T is the subclass itself, which is how each
        // subclass here declares it.
        return this as T
    }

    fun setLeftMarginRes(@DimenRes dimenRes: Int) : T
    {
        return setLeftMargin(getDp(dimenRes))
    }

    fun setDefaultLeftMargin() : T
    {
        return setLeftMarginRes(R.dimen.pixel_8dp)
    }

    @Suppress("UNCHECKED_CAST")
    fun setRightMargin(dimen : Int) : T
    {
        rightMargin = dimen
        return this as T
    }

    fun setRightMarginRes(@DimenRes dimenRes: Int) : T
    {
        return setRightMargin(getDp(dimenRes))
    }

    fun setDefaultRightMargin() : T
    {
        return setRightMarginRes(R.dimen.pixel_8dp)
    }

    var showCoachmark = false
        private set

    @Suppress("UNCHECKED_CAST")
    fun setCoachmarkShown(show : Boolean): T
    {
        showCoachmark = show
        return this as T
    }

    @CallSuper
    @Suppress("UNCHECKED_CAST")
    open fun alignColors(colorStyle: Int, theme: ThemeData): T = this as T
}
