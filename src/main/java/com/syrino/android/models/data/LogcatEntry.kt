package com.syrino.android.models.data

/**
 * One stored log line: when, its priority (android.util.Log levels), its tag and message.
 */
class LogcatEntry(val time: Long, val priority: Int, val tag: String, val message: String)
