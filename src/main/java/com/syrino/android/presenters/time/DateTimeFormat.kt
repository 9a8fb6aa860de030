package com.syrino.android.presenters.time

import android.text.format.DateFormat
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Date formats as locale skeletons. Each is looked up once for the current locale and kept;
 * resetLookup drops the kept formatters (after a locale change).
 */
object DateTimeFormat
{
    const val LOCALIZED_WEEK_MONTH_DAY = "EEEMMMd"
    const val LOCALIZED_LONG_WEEK_MONTH_DAY = "EEEEMMMMd"
    const val LOCALIZED_MONTH_DAY = "MMMd"
    const val LOCALIZED_MONTH_DAY_YEAR = "MMMdyyyy"
    const val LOCALIZED_TIME = "jmm"

    private val lookup = HashMap<String, DateTimeFormatter>()

    @JvmStatic
    fun getFormatter(skeleton: String): DateTimeFormatter = synchronized(lookup) {
        lookup.getOrPut(skeleton) {
            val locale = Locale.getDefault()
            DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale)
        }
    }

    @JvmStatic
    fun resetLookup() = synchronized(lookup) { lookup.clear() }
}
