package com.syrino.android.models.view

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.constants.SpacePrivacy
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.Person
import com.syrino.android.models.data.SpaceInfo
import java.io.Serializable

/**
 * What a BadgeView shows: a text and/or an icon on a background, filled or outlined, with an
 * optional tag that its click handler reads back.
 */
class BadgeModel(
    val text: String = "",
    @DrawableRes val iconRes: Int = 0,
    @ColorInt val textColor: Int = GREY_TEXT,
    @ColorInt val iconColor: Int = GREY_TEXT,
    @ColorInt val backgroundColor: Int = Color.TRANSPARENT,
    val isOutlined: Boolean = false,
    val style: Int = 0) : Serializable
{
    var tag: Any? = null

    fun hasTag(): Boolean = tag != null

    fun hasIcon(): Boolean = iconRes != 0

    fun withTag(tag: Any?): BadgeModel = also { it.tag = tag }

    companion object
    {
        private const val GREY_TEXT = 0xFF6B7079.toInt()
        private const val DANGER = 0xFFD93025.toInt()

        @JvmStatic
        @JvmOverloads
        fun createSimpleBadge(text: String, @ColorInt backgroundColor: Int, @ColorInt textColor: Int,
                              isOutlined: Boolean = false, style: Int = 0): BadgeModel =
            BadgeModel(text, 0, textColor, textColor, backgroundColor, isOutlined, style)

        /** An outlined button-like badge on a profile: an icon, a text, or both. */
        @JvmStatic
        @JvmOverloads
        fun createProfileButtonBadge(@DrawableRes iconRes: Int = 0, text: String = "",
                                     @ColorInt textColor: Int = GREY_TEXT, @ColorInt iconColor: Int = GREY_TEXT): BadgeModel =
            BadgeModel(text, iconRes, textColor, iconColor, Color.TRANSPARENT, true, 1)

        @JvmStatic
        fun createSettingsPastDueBadge(): BadgeModel =
            createSimpleBadge(R.string.data_past_due.getString(), DANGER, Color.WHITE)

        /** The space's privacy in its theme's colors; none for public spaces. */
        @JvmStatic
        fun createPrivacyBadge(space: SpaceInfo, isOutlined: Boolean): BadgeModel? =
            if (space.isPublic) null
            else createSimpleBadge(SpacePrivacy.toUserFacingString(space.privacy), space.theme.buttonColor,
                                   space.theme.textOnButtonColor, isOutlined)

        /** Members with the network's ambassador feature (11) get the ambassador badge. */
        @JvmStatic
        fun createAmbassadorBadge(person: Person): BadgeModel? =
            if (!person.isAmbassador || !Community.current().isFeatureEnabled(11)) null
            else createSimpleBadge(R.string.data_ambassador.getString(), Community.current().theme.buttonColor,
                                   Community.current().theme.textOnButtonColor)

        /** 10 live now, 20 going, 30 ended; none for 0. */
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
