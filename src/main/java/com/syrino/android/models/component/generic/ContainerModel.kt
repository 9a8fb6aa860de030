package com.syrino.android.models.component.generic

import androidx.annotation.ColorInt
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.cards.PollCard

/**
 * The background of a ContainerComponent: a color or an image, with its height rules.
 */
class ContainerModel : BaseComponentModel<ContainerModel>()
{
    @ColorInt var backgroundColor: Int = 0
        private set
    var backgroundImageUrl: String = ""
        private set
    var matchParentHeight: Boolean = false
    /** In pixels; 0 for none. */
    var minimumHeight: Int = 0
        private set
    /** In pixels; 0 for none. */
    var fixedHeight: Int = 0
        private set
    /** A box drawn in the background colour; false draws it white. */
    var isLightColor: Boolean = true
    /** A light border around a white box. */
    var whiteColorLightBorder: Boolean = false

    fun setWhiteColor(): ContainerModel = apply { backgroundColor = getColor(R.color.white); isLightColor = false }

    /** The light grey background, with or without its light border. */
    fun setLightColor(withBorder: Boolean): ContainerModel = apply {
        backgroundColor = getColor(R.color.grey_8)
        whiteColorLightBorder = withBorder
    }

    fun setTransparentColor(): ContainerModel = apply { backgroundColor = 0 }

    fun setBackgroundColor(@ColorInt color: Int): ContainerModel = apply { backgroundColor = color }

    /** The space's header colour, or white without a space. */
    fun setColorFromSpace(space: SpaceInfo?): ContainerModel =
        if (space == null) setWhiteColor() else setBackgroundColor(space.theme.headerColor)

    fun setColorFromPoll(poll: PollCard): ContainerModel = setBackgroundColor(poll.getBackgroundColor())

    fun setFixedHeight(px: Int): ContainerModel = apply { fixedHeight = px }

    fun setBackgroundImageUrl(url: String?): ContainerModel = apply { backgroundImageUrl = url ?: "" }

    fun clearBackgroundImageUrl(): ContainerModel = apply { backgroundImageUrl = "" }

    fun hasBackgroundImage(): Boolean = backgroundImageUrl.isNotBlank()

    fun setMatchParentHeight(match: Boolean): ContainerModel = apply { matchParentHeight = match }

    fun setMinimumHeight(px: Int): ContainerModel = apply { minimumHeight = px }

    fun clearMinimumHeight(): ContainerModel = apply { minimumHeight = 0 }
}
