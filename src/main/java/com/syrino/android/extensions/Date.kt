@file:JvmName("DateKt")

package com.syrino.android.extensions

import com.syrino.android.R
import com.syrino.android.presenters.time.DateTimeFormat
import com.syrino.android.presenters.time.TimeKeeper
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/** This ISO 8601 date in [zone]; the epoch when it can't be read. */
fun String.parseAsISO8601(zone: ZoneId = ZoneId.systemDefault()): ZonedDateTime =
    TimeKeeper.parseISO8601(this, zone) ?: Instant.EPOCH.atZone(zone)

/** Today, Tomorrow or Yesterday, else the date: "Monday, January 5". */
fun ZonedDateTime.formatSmartDateLong(): String = smartDay() ?: format(DateTimeFormat.getFormatter(DateTimeFormat.LOCALIZED_LONG_WEEK_MONTH_DAY))

/** Today, Tomorrow or Yesterday, else the short date: "Mon, Jan 5". */
fun ZonedDateTime.formatSmartDateMedium(): String = smartDay() ?: format(DateTimeFormat.getFormatter(DateTimeFormat.LOCALIZED_WEEK_MONTH_DAY))

/** The time of day in the locale's form ("3:00 PM"), with the zone's short name if [withZone]. */
fun ZonedDateTime.formatStandardTime(withZone: Boolean = false): String
{
    val time = format(DateTimeFormat.getFormatter(DateTimeFormat.LOCALIZED_TIME))
    return if (withZone) "$time ${format(java.time.format.DateTimeFormatter.ofPattern("zzz"))}" else time
}

private fun ZonedDateTime.smartDay(): String?
{
    val today = Instant.ofEpochMilli(TimeKeeper.getInstance().serverTimeMillis).atZone(zone).toLocalDate()
    return when (ChronoUnit.DAYS.between(today, toLocalDate()))
    {
        0L -> R.string.today.getString()
        1L -> R.string.tomorrow.getString()
        -1L -> R.string.yesterday.getString()
        else -> null
    }
}
