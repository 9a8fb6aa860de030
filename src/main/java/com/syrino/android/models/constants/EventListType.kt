/*
 * String ids for the events list tabs, each mapped to a localized tab title and to an empty-list
 * message through string resources read from the application context.
 */
package com.syrino.android.models.constants

import com.syrino.android.R
import com.syrino.android.contexts.MBApplication

/**
 * The events list tabs, by id.
 */
annotation class EventListType
{
    companion object
    {
        const val UPCOMING = "upcoming"
        const val NEARBY   = "nearby"
        const val PAST     = "past"
        const val YOURS    = "yours"

        // Besides YOURS, any unrecognised id also gets the "yours" title, so this never fails.
        fun getDisplayString(type: String): String = string(when (type)
        {
            UPCOMING -> R.string.events_upcoming
            NEARBY   -> R.string.events_nearby
            PAST     -> R.string.events_past
            else     -> R.string.events_yours
        })

        // Same fallback as getDisplayString: an unmatched id gets the "yours" empty message.
        fun getEmptyResultDisplayString(type: String): String = string(when (type)
        {
            UPCOMING -> R.string.events_upcoming_empty
            NEARBY   -> R.string.events_nearby_empty
            PAST     -> R.string.events_past_empty
            else     -> R.string.events_yours_empty
        })

        // Resolves a string resource id through the context that MBApplication holds.
        private fun string(res: Int) = MBApplication.getContext().getString(res)
    }
}
