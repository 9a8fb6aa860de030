package com.syrino.android.models.component.headers

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.presenters.callbacks.MNAction

/**
 * A fixed header: a left icon button (with an activity dot), a title and a right text button.
 */
class FixedTitleHeaderModel : BaseComponentModel<FixedTitleHeaderModel>()
{
    var title: String = ""
        private set
    @DrawableRes var leftIconResId: Int = 0
        private set
    var rightButtonText: String = ""
        private set
    var isRightButtonEnabled: Boolean = true
        private set
    var shouldShowLeftButtonIndicator: Boolean = false
        private set
    /** What the left button does when the component has no left listener. */
    var defaultLeftAction: MNAction? = null
        private set

    fun hasLeftButton(): Boolean = leftIconResId != 0

    fun hasRightButton(): Boolean = rightButtonText.isNotEmpty()

    fun setTitle(text: String?): FixedTitleHeaderModel = apply { title = text ?: "" }

    fun setTitle(@StringRes res: Int): FixedTitleHeaderModel = setTitle(getString(res))

    fun setLeftIconBackArrow(): FixedTitleHeaderModel = apply { leftIconResId = R.drawable.arrow_back_24 }

    fun removeLeftButton(): FixedTitleHeaderModel = apply { leftIconResId = 0 }

    fun setRightButtonText(text: String?): FixedTitleHeaderModel = apply { rightButtonText = text ?: "" }

    fun enableRightButton(enabled: Boolean): FixedTitleHeaderModel = apply { isRightButtonEnabled = enabled }

    fun setShouldShowLeftButtonIndicator(show: Boolean): FixedTitleHeaderModel =
        apply { shouldShowLeftButtonIndicator = show }

    companion object
    {
        /** A header whose back arrow goes back from the fragment's screen. */
        @JvmStatic
        fun newInstance(fragment: Fragment): FixedTitleHeaderModel = FixedTitleHeaderModel().setLeftIconBackArrow().apply {
            defaultLeftAction = MNAction { fragment.activity?.onBackPressed() }
        }
    }
}
