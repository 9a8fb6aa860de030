/*
 * Server strings for RSVP answers, mapped to localized short labels and to the messages shown when
 * no member gave that answer.
 */
package com.syrino.android.models.constants

import com.syrino.android.R
import com.syrino.android.contexts.MBApplication

/**
 * A member's answer to an event, as the server names it; NONE is the members who did not answer.
 */
annotation class RsvpResponse
{
    companion object
    {
        const val YES   = "yes"
        const val MAYBE = "maybe"
        const val NO    = "no"
        const val NONE  = "none"

        // Matching is exact and case-sensitive: NONE and any other string, such as "Yes", fall to
        // the no-response label.
        fun getShortDisplayString(response: String): String = string(when (response)
        {
            YES   -> R.string.rsvp_going
            MAYBE -> R.string.rsvp_maybe
            NO    -> R.string.rsvp_not_going
            else  -> R.string.rsvp_no_response
        })

        // Uses the same fallback: any unmatched answer gets the no-response empty message.
        fun getEmptyResultDisplayString(response: String): String = string(when (response)
        {
            YES   -> R.string.rsvp_going_empty
            MAYBE -> R.string.rsvp_maybe_empty
            NO    -> R.string.rsvp_not_going_empty
            else  -> R.string.rsvp_no_response_empty
        })

        // Resolves a string resource through MBApplication's context.
        private fun string(res: Int) = MBApplication.getContext().getString(res)
    }
}
