/*
 * Integer codes for the app's lifecycle states, checked only at compile time through the
 * source-retained annotation, with a lookup that turns any code into a readable label.
 */
package com.syrino.android.models.constants

/**
 * The states App moves through (App.currentState).
 */
@Retention(AnnotationRetention.SOURCE)
annotation class AppState
{
    companion object
    {
        const val NONE          = 0
        const val INITIALIZED   = 1
        const val CONFIGURED    = 2
        const val BOOTING       = 3
        const val ONBOARDING    = 10
        const val PRE_NORMAL    = 20
        const val NORMAL        = 100
        const val ERROR         = 888
        const val FAILED        = 999

        // Maps each known code to a fixed English label; any other value, for example 50, gives
        // "Unknown (50)" instead of failing.
        fun getDisplayString(@AppState state: Int) = when (state)
        {
            NONE        -> "None"
            INITIALIZED -> "Initialized"
            // This state's label, "Config Fetched", differs from its constant's name.
            CONFIGURED  -> "Config Fetched"
            BOOTING     -> "Booting"
            ONBOARDING  -> "Onboarding"
            PRE_NORMAL  -> "Pre-Normal"
            NORMAL      -> "Normal"
            ERROR       -> "Error"
            FAILED      -> "Failed"
            else        -> "Unknown ($state)"
        }
    }
}
