/*
 * Holds a menu row's display state: a title, a left icon chosen from a fixed set of drawables, a
 * right icon, a right badge and a right-item click listener. A resource id of 0 means no icon, and
 * a null badge means no badge. The icon fields have private setters, so callers change them only
 * through the chainable setters below.
 */
package com.syrino.android.models.component.generic

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * A menu row: a left icon (with an optional indicator), a title, a right badge and a right icon
 * with its own click listener. The row's click goes to the model's click handler.
 */
class MenuItemModel : BaseComponentModel<MenuItemModel>()
{
    var title: String = ""
    /**
     * Only the preset setters and clearLeftIcon write this field, so the left icon is always one
     * of those five drawables or 0.
     */
    @DrawableRes var leftIconResId: Int = 0
        private set
    var isLeftIndicatorVisible: Boolean = false
        private set
    @DrawableRes var rightIconResId: Int = 0
        private set
    var isRightIconFaded: Boolean = false
        private set
    var rightBadge: BadgeModel? = null
    var rightItemClickListener: MNConsumer<MenuItemModel>? = null
        private set

    /**
     * Looks up the string once, at this call; title then keeps that text and is not tied to the
     * resource.
     */
    fun setTitle(@StringRes res: Int): MenuItemModel = apply { title = getString(res) }

    fun setLeftIndicatorVisible(visible: Boolean): MenuItemModel = apply { isLeftIndicatorVisible = visible }

    fun setLeftIconCompleteFilled(): MenuItemModel = apply { leftIconResId = R.drawable.check_circle_fill_16 }

    fun setLeftIconCompleteNonFilled(): MenuItemModel = apply { leftIconResId = R.drawable.check_breakout_circle_16 }

    fun setLeftIconLock(): MenuItemModel = apply { leftIconResId = R.drawable.lock_16 }

    fun setLeftIconVideo(): MenuItemModel = apply { leftIconResId = R.drawable.video_16 }

    fun setLeftIconLesson(): MenuItemModel = apply { leftIconResId = R.drawable.lesson_16 }

    fun clearLeftIcon(): MenuItemModel = apply { leftIconResId = 0 }

    /**
     * Takes any drawable id, unlike the left icon; 0 works the same as clearRightIcon.
     */
    fun setRightIcon(@DrawableRes res: Int): MenuItemModel = apply { rightIconResId = res }

    fun setRightIconFaded(faded: Boolean): MenuItemModel = apply { isRightIconFaded = faded }

    fun clearRightIcon(): MenuItemModel = apply { rightIconResId = 0 }

    fun clearRightBadge(): MenuItemModel = apply { rightBadge = null }

    /**
     * Passing null removes the listener.
     */
    fun setRightItemClickListener(listener: MNConsumer<MenuItemModel>?): MenuItemModel = apply { rightItemClickListener = listener }
}
