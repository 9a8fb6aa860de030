package com.syrino.android.models.component.headers

import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.configs.Config
import com.syrino.android.models.data.SpaceInfo

/**
 * A space's header: its avatars and title, or its network's brand banner.
 */
class SpaceHeaderModel : BaseComponentModel<SpaceHeaderModel>()
{
    lateinit var spaceInfo: SpaceInfo
        private set

    fun setSpaceInfo(space: SpaceInfo): SpaceHeaderModel = apply { spaceInfo = space }

    /** The banner keeps a 4:1 ratio across the screen's width. */
    fun getBrandBannerImageHeight(): Int = Config.screenWidth / 4
}
