package com.syrino.android.models.constants

/**
 * The server's names for the kinds of space.
 */
annotation class SpaceTypeString
{
    companion object
    {
        const val NETWORK = "network"
        const val CIRCLE  = "circle"
        const val COURSE  = "course"
        const val SEGMENT = "segment"
        const val TOPIC   = "topic"

        // Unknown names are taken as the network itself.
        @SpaceType
        fun toSpaceType(type: String?): Int = when (type)
        {
            CIRCLE  -> SpaceType.CIRCLE
            COURSE  -> SpaceType.COURSE
            SEGMENT -> SpaceType.SEGMENT
            TOPIC   -> SpaceType.TOPIC
            else    -> SpaceType.NETWORK
        }
    }
}
