@file:JvmName("StringKt")

package com.syrino.android.extensions

import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import com.syrino.android.contexts.MBApplication
import okhttp3.HttpUrl

fun getString(@StringRes res: Int): String = MBApplication.getContext().getString(res)

@JvmName("getStringOf")
fun @receiver:StringRes Int.getString(): String = getString(this)

@get:JvmName("stringOf")
val @receiver:StringRes Int.string: String
    get() = getString(this)

/** The string resource with its format arguments filled in. */
fun getStringTemplate(@StringRes res: Int, vararg args: Any?): String =
    MBApplication.getContext().getString(res, *args)

@JvmName("getStringTemplateOf")
fun @receiver:StringRes Int.getStringTemplate(vararg args: Any?): String = MBApplication.getContext().getString(this, *args)

/** The plural for [quantity] with its format arguments filled in. */
fun getPluralTemplate(@PluralsRes res: Int, quantity: Int, vararg args: Any?): String =
    MBApplication.getContext().resources.getQuantityString(res, quantity, *args)

fun String?.isNotBlankOrNull(): Boolean = !this.isNullOrBlank()

fun String?.doIfNotBlankOrNull(action: String.() -> Unit)
{
    if (!this.isNullOrBlank()) action(this)
}

/** The value, or [fallback] when it is null or blank. */
fun getIfNotBlank(value: String?, fallback: String): String = if (value.isNullOrBlank()) fallback else value

fun String?.getIfNotBlank(@StringRes fallback: Int): String = getIfNotBlank(this, getString(fallback))

/** The value of a query parameter of this URL, "" when there is none. */
fun String.getURLQueryParam(name: String): String = HttpUrl.parse(this)?.queryParameter(name) ?: ""

/** A builder for this URL, null when it isn't an http(s) URL. */
fun String.toHttpUrlBuilder(): HttpUrl.Builder? = HttpUrl.parse(this)?.newBuilder()

/** The text with a down arrow after it when [condition] holds: the row opens a further choice. */
fun String.withConditionalDownArrow(condition: Boolean): String = if (condition) "$this ▾" else this
