@file:JvmName("StringKt")

package com.syrino.android.extensions

import androidx.annotation.StringRes
import com.syrino.android.contexts.MBApplication

fun getString(@StringRes res: Int): String = MBApplication.getContext().getString(res)

@JvmName("getStringOf")
fun @receiver:StringRes Int.getString(): String = getString(this)

/** The string resource with its format arguments filled in. */
fun getStringTemplate(@StringRes res: Int, vararg args: Any?): String =
    MBApplication.getContext().getString(res, *args)

@JvmName("getStringTemplateOf")
fun @receiver:StringRes Int.getStringTemplate(vararg args: Any?): String = getStringTemplate(this, *args)
