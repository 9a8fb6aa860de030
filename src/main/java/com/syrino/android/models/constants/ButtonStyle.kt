/*
 * Maps integer button style codes to the colors, text appearance, bottom margin and caps setting
 * used to draw a button. The codes are Int constants in the companion of a source-retained
 * annotation, so callers pass plain Ints tagged with @ButtonStyle. Each getter is a separate when
 * over the same codes, so a new code has to be added to every getter that should treat it
 * specially. The color getters read network and intermediate colors from Community at call time,
 * read space colors from the ThemeData argument, and take fixed colors from MNColor. An unlisted
 * code gets the placeholder color from the color getters, TextStyle3_White_Medium, a null margin
 * and no caps.
 */
package com.syrino.android.models.constants

import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.toDisabledColor
import com.syrino.android.models.data.Community
import com.syrino.android.models.json.data.ThemeData
import com.syrino.android.models.utils.MNColor

/**
 * With SOURCE retention the annotation is gone after compilation; it only marks Int parameters and
 * holds the style codes in its companion.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ButtonStyle
{
    companion object
    {
        // Each color getter returns this for a code missing from its when, so a code added here
        // but not to a getter shows up in the placeholder color instead of failing.
        private val placeholderColor = MNColor.placeholder
        // Shared by most non-fill backgrounds and every non-outline stroke, so those buttons show
        // only text, or text plus border.
        private val transparentColor = MNColor.transparent

        // Codes are grouped loosely by hundreds, but the getters match exact values only, so the
        // grouping has no effect on lookup; values must stay distinct, since with a duplicate the
        // first matching when branch wins.
        const val FILL_NETWORK                  = 100
        const val FILL_NETWORK_DISABLED         = 101
        const val FILL_NETWORK_SMALL            = 102
        const val FILL_INTERMEDIATE             = 103
        const val FILL_INTERMEDIATE_SMALL       = 104
        const val FILL_SPACE                    = 105
        const val FILL_SPACE_WHITE_ALPHA_60     = 106
        // Same colors as FILL_SPACE, but it has no entry in getBottomMargin, so it gets a null
        // margin, and it uses the small TextStyle5 appearance.
        const val FILL_SPACE_NO_MARGINS         = 1051

        const val OUTLINE_NETWORK               = 200
        const val OUTLINE_INTERMEDIATE          = 201
        const val OUTLINE_SPACE                 = 202
        const val OUTLINE_NETWORK_SMALL         = 203
        const val OUTLINE_C17                   = 210
        const val OUTLINE_G4                    = 211
        const val OUTLINE_G5                    = 212
        const val OUTLINE_G6                    = 213
        const val OUTLINE_G6_FILL               = 214
        const val OUTLINE_WHITE                 = 220
        // Shares every color with OUTLINE_C17 and differs only in using the small TextStyle5
        // appearance.
        const val OUTLINE_C17_SMALL             = 2101

        // These fixed-color fills use MNColor values directly and ignore both Community and the
        // ThemeData argument.
        const val FILL_C17                      = 11017
        const val FILL_C17_SMALL                = 110171
        const val FILL_C12                      = 11012
        const val FILL_C25                      = 11025

        const val LINK_DEFAULT                  = 300
        const val LINK_NETWORK                  = 301
        const val LINK_INTERMEDIATE             = 302

        const val TRANSPARENT_GREY_5            = 140

        const val FILL_GREY_4                   = 130
        const val FILL_GREY_5                   = 131
        const val FILL_GREY_8                   = 134
        const val FILL_G8_G5                    = 135

        const val FILL_WHITE_C17                = 121
        const val FILL_WHITE_C12                = 120
        const val FILL_WHITE_SPACE              = 122
        const val FILL_WHITE_SPACE_SMALL        = 123
        const val FILL_WHITE_NETWORK            = 124
        const val FILL_WHITE_G4                 = 125
        const val FILL_WHITE_ALPHA_10           = 126

        const val TEXT_WHITE_ALPHA_60           = 250
        const val TEXT_GREY_4                   = 251

        const val NAVIGATION                    = 400
        const val DISABLED                      = 600

        const val LEGACY_FIXED_TITLE_LEFT_BUTTON            = 701
        const val LEGACY_FIXED_TITLE_RIGHT_BUTTON_LIGHT     = 702
        const val LEGACY_FIXED_TITLE_RIGHT_BUTTON_DARK      = 703

        const val ACTION_SINGLE_GREY_1          = 510
        const val ACTION_SINGLE_GREY_5          = 511

        const val PRODUCT_LIST_POPUP_RIGHT_BUTTON_SPACE     = 800
        const val PROFILE_FOLLOW_BUTTON                     = 810

        const val SEE_MORE                    = 820

        // Resolves the fill color behind the button; themeData is read only by the FILL_SPACE
        // variants, and network and intermediate colors are looked up anew on every call.
        fun getBgColor(@ButtonStyle style: Int, themeData: ThemeData): Int
        {
            return when (style)
            {
                // Community.current() is evaluated per call, so the result follows whichever
                // community is current at that moment.
                FILL_NETWORK            -> Community.current().theme.buttonColor
                FILL_NETWORK_SMALL      -> Community.current().theme.buttonColor
                // The disabled fill is derived from the live network button color through
                // toDisabledColor rather than being a fixed grey; its text color stays undimmed in
                // getTextColor.
                FILL_NETWORK_DISABLED   -> Community.current().theme.buttonColor.toDisabledColor()
                FILL_INTERMEDIATE       -> Community.intermediate(true).theme.buttonColor
                FILL_INTERMEDIATE_SMALL -> Community.intermediate(true).theme.buttonColor
                // The space variants take their fill from the caller's ThemeData instead of from
                // Community.
                FILL_SPACE              -> themeData.buttonColor
                FILL_SPACE_WHITE_ALPHA_60 -> themeData.buttonColor
                FILL_SPACE_NO_MARGINS -> themeData.buttonColor

                OUTLINE_NETWORK         -> transparentColor
                OUTLINE_INTERMEDIATE    -> transparentColor
                OUTLINE_SPACE           -> transparentColor
                OUTLINE_NETWORK_SMALL   -> transparentColor
                OUTLINE_C17,
                OUTLINE_C17_SMALL       -> transparentColor
                OUTLINE_G4              -> transparentColor
                OUTLINE_G5              -> transparentColor
                OUTLINE_G6              -> transparentColor
                // The only outline style with a non-transparent background.
                OUTLINE_G6_FILL         -> MNColor.grey_8
                OUTLINE_WHITE           -> transparentColor

                FILL_C17,
                FILL_C17_SMALL          -> MNColor.color_17
                FILL_C12                -> MNColor.color_12
                FILL_C25                -> MNColor.color_25



                LINK_DEFAULT            -> transparentColor
                LINK_NETWORK            -> transparentColor
                LINK_INTERMEDIATE       -> transparentColor

                FILL_GREY_4             -> MNColor.grey_4
                FILL_GREY_5             -> MNColor.grey_5
                FILL_GREY_8             -> MNColor.grey_8
                // Same background as FILL_GREY_8; the two differ only in text color (grey_5 here,
                // grey_3 there).
                FILL_G8_G5              -> MNColor.grey_8

                // All white fills share a white background and transparent stroke; they differ
                // only in text color.
                FILL_WHITE_C17,
                FILL_WHITE_C12,
                FILL_WHITE_SPACE,
                FILL_WHITE_SPACE_SMALL,
                FILL_WHITE_NETWORK,
                FILL_WHITE_G4           -> MNColor.white
                FILL_WHITE_ALPHA_10     -> MNColor.white_alpha10

                TEXT_WHITE_ALPHA_60     -> transparentColor
                TEXT_GREY_4             -> transparentColor

                TRANSPARENT_GREY_5      -> transparentColor

                NAVIGATION              -> transparentColor
                DISABLED                -> transparentColor

                ACTION_SINGLE_GREY_1    -> transparentColor
                ACTION_SINGLE_GREY_5    -> transparentColor

                PRODUCT_LIST_POPUP_RIGHT_BUTTON_SPACE -> transparentColor

                // A translucent white fill, paired with grey_7 text.
                PROFILE_FOLLOW_BUTTON   -> MNColor.white_alpha15

                SEE_MORE                -> MNColor.white

                LEGACY_FIXED_TITLE_LEFT_BUTTON          -> transparentColor
                LEGACY_FIXED_TITLE_RIGHT_BUTTON_DARK    -> transparentColor
                LEGACY_FIXED_TITLE_RIGHT_BUTTON_LIGHT   -> transparentColor


                else -> placeholderColor
            }
        }

        // Resolves the label color; fill styles use the theme's text-on-button color and outline
        // styles the text-on-white color, since their background is transparent.
        fun getTextColor(@ButtonStyle style: Int, themeData: ThemeData): Int
        {
            return when (style)
            {
                FILL_NETWORK            -> Community.current().theme.textOnButtonColor
                // The disabled variant keeps the normal text color; only its background is dimmed.
                FILL_NETWORK_DISABLED   -> Community.current().theme.textOnButtonColor
                FILL_NETWORK_SMALL      -> Community.current().theme.textOnButtonColor
                FILL_INTERMEDIATE       -> Community.intermediate(true).theme.textOnButtonColor
                FILL_INTERMEDIATE_SMALL -> Community.intermediate(true).theme.textOnButtonColor
                FILL_SPACE              -> themeData.textOnButtonColor
                // Keeps the theme's button fill from getBgColor but uses a fixed translucent white
                // label, whatever the theme says.
                FILL_SPACE_WHITE_ALPHA_60 -> MNColor.white_alpha60
                FILL_SPACE_NO_MARGINS   -> themeData.textOnButtonColor

                // Outline text uses buttonTextOnWhiteBackground, matching the transparent
                // background from getBgColor and the buttonColor stroke from getStrokeColor.
                OUTLINE_NETWORK         -> Community.current().theme.buttonTextOnWhiteBackground
                OUTLINE_INTERMEDIATE    -> Community.intermediate(true).theme.buttonTextOnWhiteBackground
                OUTLINE_SPACE           -> themeData.buttonTextOnWhiteBackground
                OUTLINE_NETWORK_SMALL   -> Community.current().theme.buttonTextOnWhiteBackground
                OUTLINE_C17,
                OUTLINE_C17_SMALL       -> MNColor.color_17
                OUTLINE_G4              -> MNColor.grey_4
                OUTLINE_G5              -> MNColor.grey_5
                OUTLINE_G6              -> MNColor.grey_6
                OUTLINE_G6_FILL         -> MNColor.grey_5
                OUTLINE_WHITE           -> MNColor.white

                FILL_C17,
                FILL_C17_SMALL          -> MNColor.white
                // Listed apart from FILL_C12: white background with color_12 text here, while
                // FILL_C12 is a color_12 background with white text.
                FILL_WHITE_C12          -> MNColor.color_12
                FILL_C12,
                FILL_C25                -> MNColor.white

                // Link styles have transparent background and stroke, so this text color is all
                // that shows.
                LINK_DEFAULT            -> MNColor.color_25
                LINK_NETWORK            -> Community.current().theme.linkColor
                LINK_INTERMEDIATE       -> Community.intermediate(true).theme.linkColor

                FILL_GREY_4             -> MNColor.white
                FILL_GREY_5             -> MNColor.white
                FILL_GREY_8             -> MNColor.grey_3
                FILL_G8_G5              -> MNColor.grey_5

                // The white space fills take their label color from themeData, so it matches the
                // space theme on a white background.
                FILL_WHITE_SPACE,
                FILL_WHITE_SPACE_SMALL  -> themeData.buttonTextOnWhiteBackground
                FILL_WHITE_NETWORK      -> Community.current().theme.buttonTextOnWhiteBackground
                FILL_WHITE_G4           -> MNColor.grey_4
                FILL_WHITE_C17          -> MNColor.color_17
                FILL_WHITE_ALPHA_10     -> MNColor.white
                TEXT_WHITE_ALPHA_60     -> MNColor.white_alpha60
                TEXT_GREY_4             -> MNColor.grey_4

                TRANSPARENT_GREY_5      -> MNColor.grey_5

                NAVIGATION              -> MNColor.grey_1
                DISABLED                -> MNColor.grey_5
                ACTION_SINGLE_GREY_1    -> MNColor.grey_1
                ACTION_SINGLE_GREY_5    -> MNColor.grey_5


                PRODUCT_LIST_POPUP_RIGHT_BUTTON_SPACE -> MNColor.grey_3

                PROFILE_FOLLOW_BUTTON   -> MNColor.grey_7
                SEE_MORE                -> MNColor.grey_4

                LEGACY_FIXED_TITLE_LEFT_BUTTON          -> MNColor.grey_5
                LEGACY_FIXED_TITLE_RIGHT_BUTTON_LIGHT   -> MNColor.white
                LEGACY_FIXED_TITLE_RIGHT_BUTTON_DARK    -> MNColor.grey_1

                else -> placeholderColor
            }
        }

        // Resolves the border color; only the OUTLINE codes return a non-transparent stroke, and
        // every other listed code returns transparent.
        fun getStrokeColor(@ButtonStyle style: Int, themeData: ThemeData): Int
        {
            return when (style)
            {
                FILL_NETWORK            -> transparentColor
                FILL_NETWORK_DISABLED   -> transparentColor
                FILL_NETWORK_SMALL      -> transparentColor
                FILL_INTERMEDIATE       -> transparentColor
                FILL_INTERMEDIATE_SMALL -> transparentColor
                FILL_SPACE              -> transparentColor
                FILL_SPACE_WHITE_ALPHA_60 -> transparentColor
                FILL_SPACE_NO_MARGINS   -> transparentColor

                // The outline border uses the same network button color that FILL_NETWORK uses as
                // a fill.
                OUTLINE_NETWORK         -> Community.current().theme.buttonColor
                OUTLINE_INTERMEDIATE    -> Community.intermediate(true).theme.buttonColor
                OUTLINE_SPACE           -> themeData.buttonColor
                OUTLINE_NETWORK_SMALL   -> Community.current().theme.buttonColor
                OUTLINE_C17,
                OUTLINE_C17_SMALL       -> MNColor.color_17
                OUTLINE_G4              -> MNColor.grey_4
                OUTLINE_G5              -> MNColor.grey_5
                OUTLINE_G6              -> MNColor.grey_6
                // Same border as OUTLINE_G6; it differs in its grey_8 background and grey_5 text.
                OUTLINE_G6_FILL         -> MNColor.grey_6
                OUTLINE_WHITE           -> MNColor.white

                FILL_C17,
                FILL_C17_SMALL,
                FILL_C12,
                FILL_C25                -> transparentColor

                LINK_DEFAULT            -> transparentColor
                LINK_NETWORK            -> transparentColor
                LINK_INTERMEDIATE       -> transparentColor

                FILL_GREY_4             -> transparentColor
                FILL_GREY_5             -> transparentColor
                FILL_GREY_8             -> transparentColor
                FILL_G8_G5              -> transparentColor

                FILL_WHITE_C17,
                FILL_WHITE_C12,
                FILL_WHITE_SPACE,
                FILL_WHITE_SPACE_SMALL,
                FILL_WHITE_NETWORK,
                FILL_WHITE_G4,
                FILL_WHITE_ALPHA_10     -> transparentColor
                TEXT_WHITE_ALPHA_60     -> transparentColor
                TEXT_GREY_4             -> transparentColor

                TRANSPARENT_GREY_5      -> transparentColor

                NAVIGATION              -> transparentColor
                DISABLED                -> transparentColor

                ACTION_SINGLE_GREY_1    -> transparentColor
                ACTION_SINGLE_GREY_5    -> transparentColor

                PRODUCT_LIST_POPUP_RIGHT_BUTTON_SPACE -> transparentColor

                PROFILE_FOLLOW_BUTTON   -> transparentColor
                SEE_MORE                -> transparentColor

                LEGACY_FIXED_TITLE_LEFT_BUTTON          -> transparentColor
                LEGACY_FIXED_TITLE_RIGHT_BUTTON_LIGHT   -> transparentColor
                LEGACY_FIXED_TITLE_RIGHT_BUTTON_DARK    -> transparentColor

                else -> placeholderColor
            }
        }

        // Returns a style resource id; codes not listed, including
        // LEGACY_FIXED_TITLE_RIGHT_BUTTON_LIGHT, get TextStyle3_White_Medium.
        fun getTextAppearance(@ButtonStyle style: Int) = when (style)
        {
            // The small variants and a few space styles share the smaller TextStyle5 appearance.
            FILL_NETWORK_SMALL,
            FILL_INTERMEDIATE_SMALL,
            FILL_SPACE_WHITE_ALPHA_60,
            FILL_SPACE_NO_MARGINS,

            FILL_WHITE_SPACE_SMALL,
            OUTLINE_NETWORK_SMALL,
            OUTLINE_C17_SMALL,
            FILL_C17_SMALL          -> R.style.TextStyle5_White_Regular

            ACTION_SINGLE_GREY_1    -> R.style.TextStyle4_Grey1_Bold_Center
            ACTION_SINGLE_GREY_5    -> R.style.TextStyle4_Grey5_Bold_Center
            // DISABLED and the legacy left button share the grey medium appearance.
            DISABLED,
            LEGACY_FIXED_TITLE_LEFT_BUTTON -> R.style.TextStyle3_Grey5_Medium
            LEGACY_FIXED_TITLE_RIGHT_BUTTON_DARK -> R.style.TextStyle3_Grey1_Medium
            NAVIGATION              -> R.style.TextStyle2_Grey2_Regular_Center
            PRODUCT_LIST_POPUP_RIGHT_BUTTON_SPACE -> R.style.TextStyle4_White_Medium
            SEE_MORE                -> R.style.TextStyle4_Grey4_Bold
            else                    -> R.style.TextStyle3_White_Medium
        }

        // Returns a nullable value: getDp for the listed codes and null for all others, including
        // FILL_NETWORK_SMALL, FILL_SPACE_NO_MARGINS and every link style, while
        // FILL_INTERMEDIATE_SMALL is listed and gets the 10dp margin.
        fun getBottomMargin(@ButtonStyle style: Int) = when (style)
        {
            FILL_NETWORK,
            FILL_NETWORK_DISABLED,
            OUTLINE_NETWORK,
            OUTLINE_SPACE,
            OUTLINE_G6,
            OUTLINE_G6_FILL,
            OUTLINE_WHITE,
            FILL_INTERMEDIATE,
            FILL_INTERMEDIATE_SMALL,
            FILL_C25,
            FILL_SPACE          -> getDp(R.dimen.pixel_10dp)
            // NAVIGATION is the only code given the smaller 4dp margin.
            NAVIGATION          -> getDp(R.dimen.pixel_4dp)
            else                -> null
        }

        // Returns true for six codes only: the two single action styles, SEE_MORE and the three
        // legacy title buttons; every other code gives false.
        fun isTextAllCaps(@ButtonStyle style: Int): Boolean
        {
            return when (style)
            {
                ACTION_SINGLE_GREY_1,
                ACTION_SINGLE_GREY_5,
                SEE_MORE,
                LEGACY_FIXED_TITLE_LEFT_BUTTON,
                LEGACY_FIXED_TITLE_RIGHT_BUTTON_LIGHT,
                LEGACY_FIXED_TITLE_RIGHT_BUTTON_DARK -> true
                else -> false
            }

        }
    }
}
