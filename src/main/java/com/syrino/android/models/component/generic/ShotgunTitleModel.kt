package com.syrino.android.models.component.generic

import com.syrino.android.models.component.BaseComponentModel

/**
 * A large centred avatar over a title, such as a network's avatar and name.
 */
class ShotgunTitleModel : BaseComponentModel<ShotgunTitleModel>()
{
    var avatarUrl: String = ""
        private set
    var titleText: String = ""
        private set

    fun setAvatarUrl(url: String?): ShotgunTitleModel = apply { avatarUrl = url ?: "" }

    fun setTitleText(text: String?): ShotgunTitleModel = apply { titleText = text ?: "" }
}
