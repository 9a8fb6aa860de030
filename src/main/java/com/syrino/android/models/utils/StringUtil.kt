package com.syrino.android.models.utils

import android.util.Patterns
import androidx.annotation.StringRes
import com.syrino.android.extensions.getString as resourceString
import com.syrino.android.extensions.getStringTemplate as resourceTemplate

object StringUtil
{
    /** The forms of a silo name, in the order a silo string holds them, split by '|'. */
    enum class SiloPart { SINGULAR, PLURAL, POSSESSIVE_PLURAL }

    @JvmStatic
    fun getString(@StringRes res: Int): String = resourceString(res)

    @JvmStatic
    fun getStringTemplate(@StringRes res: Int, vararg args: Any?): String = resourceTemplate(res, *args)

    /** One form of a silo string such as "Instructor|Instructors|Instructors'"; the first form when it has no such part. */
    @JvmStatic
    fun getSiloPart(silo: String, part: SiloPart): String
    {
        val parts = silo.split('|')
        return parts.getOrNull(part.ordinal)?.takeIf { it.isNotBlank() } ?: parts.first()
    }

    @JvmStatic
    fun isValidEmailAddress(email: String?): Boolean =
        !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    /** The text without invisible characters and without the breaks and spaces around it. */
    @JvmStatic
    fun removeJunk(text: String): String =
        text.replace(Regex("[\\u200B-\\u200D\\uFEFF]"), "")
            .replace(Regex("^(\\s|&nbsp;|<br\\s*/?>)+|(\\s|&nbsp;|<br\\s*/?>)+$", RegexOption.IGNORE_CASE), "")

    /** At most [maxLength] characters, the last of them an ellipsis when the text was cut. */
    @JvmStatic
    fun truncateTextWithEllipsis(text: String, maxLength: Int): String =
        if (text.length <= maxLength) text else text.take(maxOf(0, maxLength - 1)).trimEnd() + "…"
}
