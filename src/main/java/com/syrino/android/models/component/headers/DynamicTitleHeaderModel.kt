package com.syrino.android.models.component.headers

import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.syrino.android.R
import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.callbacks.MNAction

/**
 * A space's header: its header image (with a play icon when it opens a video), avatar, title,
 * context (the space's type) and badge, with a back arrow and an optional right icon button.
 */
class DynamicTitleHeaderModel : BaseComponentModel<DynamicTitleHeaderModel>()
{
    var title: String = ""
        private set
    var context: String = ""
        private set
    var imageUrl: String = ""
        private set
    var avatarUrl: String = ""
        private set
    var isPlayIconShown: Boolean = false
        private set
    var badge: BadgeModel? = null
        private set
    @DrawableRes var rightIconResId: Int = 0
        private set

    /** What the back arrow does. */
    var defaultLeftAction: MNAction? = null

    fun setTitle(text: String?): DynamicTitleHeaderModel = apply { title = text ?: "" }

    fun setContext(text: String?): DynamicTitleHeaderModel = apply { context = text ?: "" }

    fun setImageUrl(url: String?): DynamicTitleHeaderModel = apply { imageUrl = url ?: "" }

    fun setAvatarUrl(url: String?): DynamicTitleHeaderModel = apply { avatarUrl = url ?: "" }

    fun showPlayIcon(show: Boolean): DynamicTitleHeaderModel = apply { isPlayIconShown = show }

    fun setBadge(badge: BadgeModel?): DynamicTitleHeaderModel = apply { this.badge = badge }

    fun setRightIconResId(@DrawableRes res: Int): DynamicTitleHeaderModel = apply { rightIconResId = res }

    companion object
    {
        /** A header whose back arrow goes back from the fragment's screen. */
        @JvmStatic
        fun newInstance(fragment: Fragment): DynamicTitleHeaderModel = DynamicTitleHeaderModel().apply {
            defaultLeftAction = MNAction { fragment.activity?.onBackPressed() }
        }
    }
}
