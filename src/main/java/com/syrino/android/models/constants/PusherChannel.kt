/*
 * Integer codes for the channel kinds, checked at compile time through the source-retained
 * annotation, each with a label for debugging.
 */
package com.syrino.android.models.constants

/**
 * The Pusher channels PusherHandler subscribes to.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class PusherChannel
{
    companion object
    {
        const val SPACE        = 0
        const val INSTALLATION = 1
        const val PRESENCE     = 2
        const val USER         = 3

        // Unknown codes are not rejected: 7, for example, gives "Unknown Channel (7)".
        fun toDebugString(@PusherChannel channel: Int) = when (channel)
        {
            SPACE        -> "Space Channel"
            INSTALLATION -> "Installation Channel"
            PRESENCE     -> "Presence Channel"
            USER         -> "User Channel"
            else         -> "Unknown Channel ($channel)"
        }
    }
}
