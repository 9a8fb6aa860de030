package com.syrino.android.models.constants

import com.syrino.android.R
import com.syrino.android.contexts.MBApplication

/**
 * How a bundle or plan is paid for: once, monthly, yearly, or either of the two intervals.
 */
annotation class BundlePlanType
{
    companion object
    {
        const val ONE_TIME   = "one_time"
        const val MONTH      = "month"
        const val YEAR       = "year"
        const val MONTH_YEAR = "month_year"

        fun isInterval(type: String?): Boolean = type == MONTH || type == YEAR || type == MONTH_YEAR

        fun getIntervalText(type: String?): String = when (type)
        {
            MONTH -> MBApplication.getContext().getString(R.string.interval_month)
            YEAR  -> MBApplication.getContext().getString(R.string.interval_year)
            else  -> ""
        }
    }
}
