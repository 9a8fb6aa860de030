package com.syrino.android.presenters.time

import android.os.SystemClock
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

/**
 * The app's clock. After markSystemBootDelta, time is counted from the device's boot clock, so a
 * change of the wall clock while the app runs does not move it.
 */
class TimeKeeper private constructor()
{
    private var bootDelta: Long? = null

    fun markSystemBootDelta()
    {
        bootDelta = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    }

    val serverTimeMillis: Long
        get() = bootDelta?.let { it + SystemClock.elapsedRealtime() } ?: System.currentTimeMillis()

    companion object
    {
        private val instance = TimeKeeper()

        @JvmStatic
        fun getInstance(): TimeKeeper = instance

        /** Parses an ISO 8601 date-time (with offset or zone, or a plain UTC instant); null if it isn't one. */
        @JvmStatic
        fun parseISO8601(iso: String?, zone: ZoneId = ZoneId.systemDefault()): ZonedDateTime?
        {
            if (iso.isNullOrBlank()) return null
            return runCatching { ZonedDateTime.parse(iso).withZoneSameInstant(zone) }
                .recoverCatching { Instant.parse(iso).atZone(zone) }
                .getOrNull()
        }

        /** end - start in [unit], whole units, rounded down. */
        @JvmStatic
        fun getDateDiff(startMillis: Long, endMillis: Long, unit: TimeUnit): Long =
            unit.convert(endMillis - startMillis, TimeUnit.MILLISECONDS)

        /** As above for two ISO 8601 dates; 0 when either can't be read. */
        @JvmStatic
        fun getDateDiff(startIso: String, endIso: String, unit: TimeUnit): Long
        {
            val start = parseISO8601(startIso) ?: return 0
            val end = parseISO8601(endIso) ?: return 0
            return getDateDiff(start.toInstant().toEpochMilli(), end.toInstant().toEpochMilli(), unit)
        }

        /** Calendar days from today to the date (negative when it has passed). */
        @JvmStatic
        fun getDaysFromNow(iso: String): Long
        {
            val date = parseISO8601(iso) ?: return 0
            val today = Instant.ofEpochMilli(instance.serverTimeMillis).atZone(date.zone).toLocalDate()
            return ChronoUnit.DAYS.between(today, date.toLocalDate())
        }

        @JvmStatic
        fun formatMonthDayYear(iso: String): String = formatISO8601(DateTimeFormat.LOCALIZED_MONTH_DAY_YEAR, iso)

        /** The date in one of [DateTimeFormat]'s formats; "" when it can't be read. */
        @JvmStatic
        fun formatISO8601(format: String, iso: String): String =
            parseISO8601(iso)?.format(DateTimeFormat.getFormatter(format)) ?: ""
    }
}
