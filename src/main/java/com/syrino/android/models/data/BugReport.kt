/*
 * Builds a bug report in one pass from what the user typed plus whichever extras are requested,
 * then hands it to a consumer instead of returning it. The private constructor leaves generate as
 * the only way to create one. Each extra is added only when its flag is set; otherwise its text is
 * an empty string and the screenshot is null.
 */
package com.syrino.android.models.data

import android.os.Build
import com.syrino.android.contexts.MBApplication
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.storage.DBPresenter
import com.syrino.android.models.global.AppModel

/**
 * A bug report to file: who it goes to, what the user wrote, and what the app adds (device and
 * session details, the recent logs, the screenshot).
 */
class BugReport private constructor(
    val assigneeAccountId: String,
    val title: String,
    val description: String,
    val deviceInfo: String,
    val logs: String,
    val screenshot: android.graphics.Bitmap?)
{
    companion object
    {
        // Reads versionName for this app's own package from the package manager; a null
        // versionName becomes an empty string.
        private fun appVersion(): String
        {
            val context = MBApplication.getContext()
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }

        @JvmStatic
        fun generate(assigneeAccountId: String, title: String, description: String,
                     includeDeviceInfo: Boolean, includeLogs: Boolean, includeScreenshot: Boolean,
                     onGenerated: MNConsumer<BugReport>)
        {
            // Four newline-joined lines: the app version, the device maker and model with its
            // Android release, the current network's id and name, and the current user's id.
            val device = if (!includeDeviceInfo) "" else listOf(
                "App: ${appVersion()}",
                "Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}",
                "Network: ${Community.current().id} ${Community.current().name}",
                "User: ${User.current().id}").joinToString("\n")
            // Takes the log list's current value, treating none as an empty list; each entry
            // becomes "tag: message" on its own line.
            val logs = if (!includeLogs) "" else (DBPresenter.getLiveLogs().value ?: emptyList()).joinToString("\n") { "${it.tag}: ${it.message}" }
            val screenshot = if (includeScreenshot) AppModel.getInstance().screenShot else null
            // The finished report goes to onGenerated through MNCallback.safeInvoke.
            MNCallback.safeInvoke(onGenerated, BugReport(assigneeAccountId, title, description, device, logs, screenshot))
        }
    }
}
