package com.syrino.android.models.constants

/**
 * The kinds of space. Circles and courses are the ones a member joins.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class SpaceType
{
    companion object
    {
        const val NETWORK = 0
        const val CIRCLE  = 1
        const val COURSE  = 2
        const val SEGMENT = 3
        const val TOPIC   = 4
    }
}
