package com.syrino.android.models.view

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getString
import com.syrino.android.models.constants.SpacePrivacy
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.Person
import com.syrino.android.models.data.SpaceInfo

/**
 * What a BadgeView shows: a short text with an optional left icon and right (action) icon.
 */
class BadgeModel(
    var text: String = "",
    @DrawableRes var leftIconResId: Int = 0,
    @DrawableRes var rightIconResId: Int = 0,
    @ColorInt var textColor: Int? = null,
    @ColorInt var backgroundColor: Int? = null
)
{
    /** Anything the badge's owner wants back on a click. */
    var tag: Any? = null

    @ColorInt var iconColor: Int? = null
    var isOutlined: Boolean = false
    var style: Int = 0

    fun hasTag(): Boolean = tag != null

    companion object
    {
        private const val GREY_TEXT = 0xFF6B7079.toInt()
        private const val DANGER = 0xFFD93025.toInt()

        @JvmStatic
        @JvmOverloads
        fun createSimpleBadge(text: String, @ColorInt backgroundColor: Int, @ColorInt textColor: Int,
                              isOutlined: Boolean = false, style: Int = 0): BadgeModel =
            BadgeModel(text, 0, 0, textColor, backgroundColor).also {
                it.isOutlined = isOutlined
                it.style = style
            }

        /** An outlined button-like badge on a profile: an icon, a text, or both. */
        @JvmStatic
        @JvmOverloads
        fun createProfileButtonBadge(@DrawableRes iconRes: Int = 0, text: String = "",
                                     @ColorInt textColor: Int = getColor(R.color.grey_6), @ColorInt iconColor: Int = getColor(R.color.grey_6)): BadgeModel =
            BadgeModel(text, iconRes, 0, textColor, Color.TRANSPARENT).also {
                it.iconColor = iconColor
                it.isOutlined = true
                it.style = 1
            }
    

        @JvmStatic
        fun createSettingsPastDueBadge(): BadgeModel =
            createSimpleBadge(R.string.data_past_due.getString(), DANGER, Color.WHITE)

        /** The space's privacy in its theme's colors; none for public spaces. */
        @JvmStatic
        fun createPrivacyBadge(space: SpaceInfo, isOutlined: Boolean): BadgeModel? =
            if (space.isPublic) null
            else createSimpleBadge(SpacePrivacy.toUserFacingString(space.privacy), space.theme.buttonColor,
                                   space.theme.textOnButtonColor, isOutlined)

        /** Ambassadors of a network with the ambassador feature (11) get the badge. */
        @JvmStatic
        fun createAmbassadorBadge(person: Person): BadgeModel? =
            if (!person.isAmbassador || !Community.current().isFeatureEnabled(11)) null
            else createSimpleBadge(R.string.data_ambassador.getString(), Community.current().theme.buttonColor,
                                   Community.current().theme.textOnButtonColor)

        /** 10 live now, 20 going, 30 ended; an empty badge otherwise. */
        @JvmStatic
        fun createEventBadge(badgeType: Int): BadgeModel = when (badgeType)
        {
            10   -> createSimpleBadge(R.string.data_live_now.getString(), DANGER, Color.WHITE)
            20   -> createSimpleBadge(R.string.rsvp_going.getString(), Community.current().theme.buttonColor,
                                      Community.current().theme.textOnButtonColor)
            30   -> createSimpleBadge(R.string.data_event_ended.getString(), GREY_TEXT, Color.WHITE)
            else -> BadgeModel()
        }
    }
}
