package com.syrino.android.models.component.generic

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.BaseComponentModel

/**
 * A tappable row: a left icon or avatar, a title with an optional subtitle, and a right icon.
 */
class LinkModel : BaseComponentModel<LinkModel>()
{
    var title: String = ""
        private set
    var subtitle: String = ""
        private set
    @DrawableRes var leftIconResId: Int = 0
        private set
    var leftAvatarUrl: String = ""
        private set
    @DrawableRes var rightIconResId: Int = 0
        private set

    fun setTitle(text: String?): LinkModel = apply { title = text ?: "" }

    fun setTitle(@StringRes res: Int): LinkModel = setTitle(getString(res))

    fun setSubtitle(text: String?): LinkModel = apply { subtitle = text ?: "" }

    fun setLeftAvatarUrl(url: String?): LinkModel = apply { leftAvatarUrl = url ?: ""; leftIconResId = 0 }

    fun setLeftIcon(@DrawableRes res: Int): LinkModel = apply { leftIconResId = res; leftAvatarUrl = "" }

    fun setLeftIconLink(): LinkModel = setLeftIcon(R.drawable.event_link_24)

    fun setLeftIconLocation(): LinkModel = setLeftIcon(R.drawable.location_fill_16)

    fun setLeftIconPerson(): LinkModel = setLeftIcon(R.drawable.person_24)

    fun setLeftIconSettings(): LinkModel = setLeftIcon(R.drawable.settings_24)

    fun setRightIconChevronForward(): LinkModel = apply { rightIconResId = R.drawable.chevron_right_24 }
}
