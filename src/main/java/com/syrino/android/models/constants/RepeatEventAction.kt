/*
 * Integer codes for what can be done to a recurring event, each mapped to a localized prompt read
 * through the application context.
 */
package com.syrino.android.models.constants

import com.syrino.android.R
import com.syrino.android.contexts.MBApplication

/**
 * What is done to a recurring event, which asks whether it applies to one instance or all.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class RepeatEventAction
{
    companion object
    {
        const val RSVP     = 1
        const val CALENDAR = 2
        const val DELETE   = 3
        const val EDIT     = 4
        const val MESSAGE  = 5
        const val SETTINGS = 6

        // SETTINGS and every unlisted code, such as 0 or 7, share the last branch and return the
        // settings prompt, so an unknown value never fails.
        fun getDisplayString(@RepeatEventAction action: Int): String = MBApplication.getContext().getString(when (action)
        {
            RSVP     -> R.string.repeat_event_rsvp
            CALENDAR -> R.string.repeat_event_calendar
            DELETE   -> R.string.repeat_event_delete
            EDIT     -> R.string.repeat_event_edit
            MESSAGE  -> R.string.repeat_event_message
            else     -> R.string.repeat_event_settings
        })
    }
}
