/*
 * Style names mapped to color ints resolved with ContextCompat.getColor and the application
 * context; text and background colors are chosen separately for each style.
 */
package com.syrino.android.models.constants

import androidx.core.content.ContextCompat
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication

/**
 * Toast styles by name, each with its text and background colors. Unknown names show as neutral.
 */
annotation class ToastStyle
{
    companion object
    {
        const val NEUTRAL = "neutral"
        const val SUCCESS = "success"
        const val WARNING = "warning"
        const val ERROR   = "error"
        const val DEBUG   = "debug"

        // Only WARNING gets the dark text color; every other name, known or unknown, gets the
        // light one.
        fun getTextColor(style: String): Int = color(when (style)
        {
            WARNING -> R.color.toast_text_dark
            else    -> R.color.toast_text_light
        })

        // Any name not matched here, like "info", gets the same neutral background as NEUTRAL
        // itself.
        fun getBackgroundColor(style: String): Int = color(when (style)
        {
            SUCCESS -> R.color.toast_success
            WARNING -> R.color.toast_warning
            ERROR   -> R.color.toast_error
            DEBUG   -> R.color.toast_debug
            else    -> R.color.toast_neutral
        })

        private fun color(res: Int) = ContextCompat.getColor(MBApplication.getContext(), res)
    }
}
