package com.syrino.android.models.component.generic

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.component.BaseComponentModel
import com.syrino.android.presenters.callbacks.MNConsumer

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
    /** Null paints the left icon in the theme's button colour (when paintLeftIcon is on). */
    @ColorInt var leftIconColor: Int? = null
        private set
    var paintLeftIcon: Boolean = true
        private set
    @ColorInt var rightIconColor: Int? = null
        private set
    var leftIconClickListener: MNConsumer<LinkModel>? = null
        private set
    var rightIconClickListener: MNConsumer<LinkModel>? = null
        private set
    var titleMaxLines: Int = Int.MAX_VALUE
        private set
    var subtitleMaxLines: Int = Int.MAX_VALUE
        private set
    /** 0 the subtitle sits below the title, 1 after it on the same line. */
    var subtitleAlignment: Int = 0
        private set
    /** False lets the row be shorter than its usual minimum height. */
    var hasMinHeight: Boolean = true
        private set
    /** 0 the small avatar, as large as an icon; 1 the regular one. */
    var avatarSize: Int = 1
        private set
    /** True shows the avatar square instead of clipped to a circle. */
    var disableAvatarCircleTransformation: Boolean = false
        private set
    /** Where the busy spinner shows: 0 in place of the left icon, otherwise in place of the right one. */
    var spinnerAlignmentStyle: Int = 2
        private set

    fun setTitle(text: String?): LinkModel = apply { title = text ?: "" }

    fun setTitle(@StringRes res: Int): LinkModel = setTitle(getString(res))

    fun setSpinnerAlignmentStyle(style: Int): LinkModel = apply { spinnerAlignmentStyle = style }

    fun setSubtitle(text: String?): LinkModel = apply { subtitle = text ?: "" }

    fun clearSubtitle(): LinkModel = setSubtitle(null)

    fun setTitleMaxLines(lines: Int): LinkModel = apply { titleMaxLines = lines }

    fun setSubtitleMaxLines(lines: Int): LinkModel = apply { subtitleMaxLines = lines }

    fun setSubtitleAlignment(alignment: Int): LinkModel = apply { subtitleAlignment = alignment }

    fun setHasMinHeight(has: Boolean): LinkModel = apply { hasMinHeight = has }

    fun setAvatarSize(size: Int): LinkModel = apply { avatarSize = size }

    fun setDisableAvatarCircleTransformation(disable: Boolean): LinkModel =
        apply { disableAvatarCircleTransformation = disable }

    fun setLeftAvatarUrl(url: String?): LinkModel = apply { leftAvatarUrl = url ?: ""; leftIconResId = 0 }

    fun setLeftIconResId(@DrawableRes res: Int): LinkModel = apply { leftIconResId = res; leftAvatarUrl = "" }

    fun setLeftIconColor(@ColorInt color: Int): LinkModel = apply { leftIconColor = color }

    fun resetLeftIconColor(): LinkModel = apply { leftIconColor = null }

    fun setPaintLeftIcon(paint: Boolean): LinkModel = apply { paintLeftIcon = paint }

    fun setLeftIconClickListener(listener: MNConsumer<LinkModel>?): LinkModel = apply { leftIconClickListener = listener }

    fun setLeftIconArrowTipBackward(): LinkModel = setLeftIconResId(R.drawable.arrow_tip_left_24)

    fun setLeftIconLink(): LinkModel = setLeftIconResId(R.drawable.event_link_24)

    fun setLeftIconLocation(): LinkModel = setLeftIconResId(R.drawable.location_fill_16)

    fun setLeftIconPerson(): LinkModel = setLeftIconResId(R.drawable.person_24)

    fun setLeftIconSettings(): LinkModel = setLeftIconResId(R.drawable.settings_24)

    fun setRightIconChevronForward(): LinkModel = apply { rightIconResId = R.drawable.chevron_right_24 }

    fun setRightIconArrowTipForward(): LinkModel = apply { rightIconResId = R.drawable.arrow_tip_right_24 }

    fun clearRightIcon(): LinkModel = apply { rightIconResId = 0 }

    fun setRightIconColor(@ColorInt color: Int): LinkModel = apply { rightIconColor = color }

    fun setRightIconClickListener(listener: MNConsumer<LinkModel>?): LinkModel = apply { rightIconClickListener = listener }
}
