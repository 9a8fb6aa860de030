/*
 * Stand-in for the Zoom meeting SDK, a device service that can't be had here: it starts no SDK and
 * joins a meeting by opening its join link in the browser.
 */
package com.syrino.android.utils

import android.app.Activity
import android.net.Uri
import com.syrino.android.presenters.utils.AppUtil
import timber.log.Timber

object ZoomHandler
{
    private var initialized = false

    @JvmStatic
    fun initialize(activity: Activity)
    {
        initialized = true
        Timber.d("Zoom stand-in ready for %s", activity.localClassName)
    }

    @JvmStatic
    fun startCall(meetingId: String?, password: String?)
    {
        if (!initialized || meetingId.isNullOrBlank()) return
        val link = Uri.parse("https://zoom.us/j/").buildUpon().appendPath(meetingId)
        if (!password.isNullOrBlank()) link.appendQueryParameter("pwd", password)
        AppUtil.launchBrowser(link.build().toString())
    }
}
