package com.syrino.android.models.global

import com.syrino.android.models.utils.SharedPrefUtil

/**
 * Which coachmarks (pulses, tips) the user has already seen, by preference key.
 */
class CoachmarksModel private constructor()
{
    fun shouldShowCoachmark(key: String): Boolean = !SharedPrefUtil.getBoolean(key, false)

    fun markCoachmarkShown(key: String)
    {
        SharedPrefUtil.putBoolean(key, true)
    }

    companion object
    {
        private val instance = CoachmarksModel()

        @JvmStatic
        fun getInstance(): CoachmarksModel = instance
    }
}
