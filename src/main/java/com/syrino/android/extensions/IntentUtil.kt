package com.syrino.android.extensions

import android.content.Intent

object IntentUtil
{
    /** The intent's action, data and extras, for the log. */
    @JvmStatic
    fun toDebugString(intent: Intent?): String =
        intent?.let { "Intent(${it.action}, ${it.data}, ${it.extras.toDebugString()})" } ?: "null"
}
