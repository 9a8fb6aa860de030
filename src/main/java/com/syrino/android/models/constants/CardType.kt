/*
 * Defines card type codes 0 through 9 as Int constants in a source-retained annotation and turns a
 * code into a readable label for logging; any code outside that set is labeled Unknown.
 */
package com.syrino.android.models.constants

@Retention(AnnotationRetention.SOURCE)
annotation class CardType
{
    companion object
    {
        const val UNIMPLEMENTED         = 0
        const val QUICK_POST            = 1
        const val INTRODUCTION          = 2
        const val ARTICLE               = 3

        const val ADVERTISEMENT_PROMPT  = 4
        const val DISCOVERY_PROMPT      = 5

        const val POLL_MULTIPLE_CHOICE  = 6
        const val POLL_HOT_COLD         = 7
        const val POLL_PERCENTAGE       = 8
        const val EVENT                 = 9

        // A code outside 0..9, such as 10, falls to the else branch and logs as "Unknown", which
        // differs from UNIMPLEMENTED (0), logged as "Unimplemented".
        fun getLogString(@CardType type: Int) = when (type)
        {
            UNIMPLEMENTED           -> "Unimplemented"
            QUICK_POST              -> "Quick Post"
            INTRODUCTION            -> "Introduction Post"
            ARTICLE                 -> "Article"

            ADVERTISEMENT_PROMPT    -> "Prompt: Advertisement"
            DISCOVERY_PROMPT        -> "Prompt: Discovery"

            POLL_MULTIPLE_CHOICE    -> "Poll: Multiple Choice"
            POLL_HOT_COLD           -> "Poll: Hot/Cold"
            POLL_PERCENTAGE         -> "Poll: Percentage"

            EVENT                   -> "Event"
            else                    -> "Unknown"
        }
    }
}
