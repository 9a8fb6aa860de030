package com.syrino.android.models.utils

import java.util.Locale

object LocaleUtil
{
    /** The language tag of the locale the app shows, e.g. "en-US". */
    @JvmStatic
    fun getEffectiveLanguageTag(): String = Locale.getDefault().toLanguageTag()
}
