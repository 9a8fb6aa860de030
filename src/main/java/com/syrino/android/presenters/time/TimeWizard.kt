package com.syrino.android.presenters.time

import com.syrino.android.R
import com.syrino.android.extensions.formatSmartDateLong
import com.syrino.android.extensions.formatSmartDateMedium
import com.syrino.android.extensions.formatStandardTime
import com.syrino.android.extensions.getStringTemplate
import java.util.concurrent.TimeUnit

/** Dates as people read them: "just now", "5m", "Today at 3:00 PM". */
object TimeWizard
{
    /** How long ago: seconds, minutes, hours and days, then the date. */
    @JvmStatic
    fun formatRelative(iso: String): String
    {
        val date = TimeKeeper.parseISO8601(iso) ?: return ""
        val seconds = TimeUnit.MILLISECONDS.toSeconds(TimeKeeper.getInstance().serverTimeMillis - date.toInstant().toEpochMilli())
        return when
        {
            seconds < 60 -> R.string.time_just_now.getStringTemplate()
            seconds < 3600 -> R.string.time_minutes_short_template.getStringTemplate(seconds / 60)
            seconds < 86400 -> R.string.time_hours_short_template.getStringTemplate(seconds / 3600)
            seconds < 7 * 86400 -> R.string.time_days_short_template.getStringTemplate(seconds / 86400)
            else -> date.formatSmartDateMedium()
        }
    }

    /** The smart date; [detail] 0 the medium date, 1 the long date, 2 the long date and its time. */
    @JvmStatic
    fun formatSmart(iso: String, detail: Int): String
    {
        val date = TimeKeeper.parseISO8601(iso) ?: return ""
        return when (detail)
        {
            0 -> date.formatSmartDateMedium()
            1 -> date.formatSmartDateLong()
            else -> R.string.date_at_time_template.getStringTemplate(date.formatSmartDateLong(), date.formatStandardTime())
        }
    }
}
