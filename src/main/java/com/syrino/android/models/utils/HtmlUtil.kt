package com.syrino.android.models.utils

import androidx.core.text.HtmlCompat

object HtmlUtil
{
    private val ALLOWED_TAGS = setOf("a", "b", "i", "u", "em", "strong", "br", "p", "ul", "ol", "li")

    /** The text only: tags removed, entities decoded. */
    @JvmStatic
    fun stripHtml(html: String?): String =
        HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()

    /** Keeps simple formatting tags; drops scripts, styles and every other tag. */
    @JvmStatic
    fun stripInvalidHtml(html: String?): String =
        (html ?: "")
            .replace(Regex("<(script|style)[^>]*>.*?</\\1\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "")
            .replace(Regex("</?([a-zA-Z][a-zA-Z0-9]*)[^>]*>")) { if (it.groupValues[1].lowercase() in ALLOWED_TAGS) it.value else "" }

    @JvmStatic
    fun replaceNewlineWithBreak(text: String): String = text.replace(Regex("\\r\\n|\\r|\\n"), "<br>")
}
