package com.syrino.android.models.component.settings

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.view.BadgeModel

/**
 * A settings row: a label (up to labelMaxLines lines), the avatars of what it stands for and an
 * optional badge. Its click goes to the model's click handler.
 */
class SettingsButtonModel : BaseComponentModel<SettingsButtonModel>()
{
    var label: String = ""
    var labelMaxLines: Int = 1
    var badge: BadgeModel? = null
    var avatars: List<String> = emptyList()
        private set

    fun setAvatars(uris: List<String>): SettingsButtonModel = apply { avatars = uris }

    fun setLabelMaxLines(lines: Int): SettingsButtonModel = apply { labelMaxLines = lines }

    fun clearBadge(): SettingsButtonModel = apply { badge = null }
}
