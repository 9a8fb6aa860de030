package com.syrino.android.managers.console

import timber.log.Timber

/** What the console prints: plain text, with failures marked. */
class DebugConsoleOutput
{
    private val text = StringBuilder()

    fun write(value: String)
    {
        text.append(value)
    }

    fun error(value: String)
    {
        Timber.w("Console: %s", value)
        text.append("Error: ").append(value)
    }

    fun getText(): String = text.toString()

    fun clear()
    {
        text.setLength(0)
    }
}
