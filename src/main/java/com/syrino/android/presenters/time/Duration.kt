/*
 * Converts seconds to milliseconds, truncating: 0.0004 seconds gives 0.
 */
package com.syrino.android.presenters.time

object Duration
{
    @JvmStatic
    fun secondsToMilliseconds(seconds: Number): Long = (seconds.toDouble() * 1000).toLong()
}
