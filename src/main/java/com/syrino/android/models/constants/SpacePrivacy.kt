/*
 * Server strings for a space's privacy level, with a converter to localized labels read through
 * the application context.
 */
package com.syrino.android.models.constants

import com.syrino.android.R
import com.syrino.android.contexts.MBApplication

/**
 * Who can see and join a space, as the server names it.
 */
annotation class SpacePrivacy
{
    companion object
    {
        const val PUBLIC  = "public"
        const val PRIVATE = "private"
        const val SECRET  = "secret"
        const val PAID    = "paid"

        // A null or unknown value gives an empty string rather than a label; for example "hidden"
        // returns "".
        fun toUserFacingString(privacy: String?): String = when (privacy)
        {
            PUBLIC  -> string(R.string.privacy_public)
            PRIVATE -> string(R.string.privacy_private)
            SECRET  -> string(R.string.privacy_secret)
            PAID    -> string(R.string.privacy_paid)
            else    -> ""
        }

        private fun string(res: Int) = MBApplication.getContext().getString(res)
    }
}
