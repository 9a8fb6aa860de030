/*
 * Talks to Jira's REST API with OkHttp, taking the base URL, project key and Authorization value
 * from string resources. getUserList and fileBug build requests and pass them to send. send adds
 * authorization, runs the call asynchronously, parses a successful JSON body into the requested
 * type and posts the outcome to the main thread. fileBug chains two calls: it creates the issue
 * first, and only when the report has a screenshot does attachScreenshot upload it to the returned
 * issue key before onSuccess fires.
 */
package com.syrino.android.presenters.integration

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.google.gson.reflect.TypeToken
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.models.data.BugReport
import com.syrino.android.models.json.data.jira.JiraObjectData
import com.syrino.android.models.json.data.jira.JiraUserData
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.utils.JsonConverter
import com.syrino.android.presenters.utils.SubscriptionHandler
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.reflect.Type

/**
 * Files bug reports in the team's Jira project (R.string.jira_url, R.string.jira_project): the
 * users an issue can be assigned to, and a new issue with the report and its screenshot.
 */
object JiraFiler
{
    private val client = OkHttpClient()
    private val mainThread = Handler(Looper.getMainLooper())
    private val JSON = MediaType.get("application/json; charset=utf-8")

    @JvmStatic
    fun getUserList(handler: SubscriptionHandler, onSuccess: MNConsumer<List<JiraUserData>>, onError: MNConsumer<CommandError>)
    {
        val request = Request.Builder()
            .url(R.string.jira_url.getString() + "/rest/api/2/user/assignable/search?project=" + R.string.jira_project.getString())
            .build()
        // The anonymous TypeToken subclass keeps the list's element type for parsing.
        send(handler, request, object : TypeToken<List<JiraUserData>>() {}.type, onSuccess, onError)
    }

    /** Creates the issue, then attaches the screenshot (when the report has one). */
    @JvmStatic
    fun fileBug(handler: SubscriptionHandler, report: BugReport, onSuccess: MNConsumer<JiraObjectData>, onError: MNConsumer<CommandError>)
    {
        // The description joins only non-blank parts, separated by a blank line: description
        // "Crash", empty device info and logs "trace" give "Crash\n\ntrace".
        val fields = mapOf(
            "project" to mapOf("key" to R.string.jira_project.getString()),
            "issuetype" to mapOf("name" to "Bug"),
            "assignee" to mapOf("accountId" to report.assigneeAccountId),
            "summary" to report.title,
            "description" to listOf(report.description, report.deviceInfo, report.logs).filter { it.isNotBlank() }.joinToString("\n\n"))
        val request = Request.Builder()
            .url(R.string.jira_url.getString() + "/rest/api/2/issue")
            .post(RequestBody.create(JSON, JsonConverter.toJson(mapOf("fields" to fields))))
            .build()
        // If the attachment step fails, onError fires after the issue already exists, and calling
        // fileBug again creates a second issue.
        send(handler, request, JiraObjectData::class.java, MNConsumer<JiraObjectData> { issue ->
            val screenshot = report.screenshot
            if (screenshot == null) MNCallback.safeInvoke(onSuccess, issue)
            else attachScreenshot(handler, issue, screenshot, onSuccess, onError)
        }, onError)
    }

    private fun attachScreenshot(handler: SubscriptionHandler, issue: JiraObjectData, screenshot: Bitmap,
                                 onSuccess: MNConsumer<JiraObjectData>, onError: MNConsumer<CommandError>)
    {
        // The screenshot is compressed to PNG bytes in memory, on the calling thread.
        val png = ByteArrayOutputStream().also { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "screenshot.png", RequestBody.create(MediaType.get("image/png"), png))
            .build()
        // Jira refuses multipart attachment uploads that lack this XSRF header.
        val request = Request.Builder()
            .url(R.string.jira_url.getString() + "/rest/api/2/issue/" + issue.key + "/attachments")
            .header("X-Atlassian-Token", "no-check")
            .post(body)
            .build()
        // Jira's attachment response is ignored; onSuccess gets the issue from the first call.
        send(handler, request, Any::class.java, MNConsumer<Any> { MNCallback.safeInvoke(onSuccess, issue) }, onError)
    }

    private fun <T> send(handler: SubscriptionHandler, request: Request, type: Type, onSuccess: MNConsumer<T>, onError: MNConsumer<CommandError>)
    {
        // Adding the header here means every request that goes through send carries it.
        val authorized = request.newBuilder().header("Authorization", R.string.jira_auth.getString()).build()
        client.newCall(authorized).enqueue(object : Callback
        {
            override fun onFailure(call: Call, e: IOException)
            {
                Timber.w("Jira call failed for $handler: ${e.message}")
                // Network failures become a STATUS_NETWORK error with a generic message; the
                // exception itself is only logged.
                mainThread.post { MNCallback.safeInvoke(onError, CommandError(CommandError.STATUS_NETWORK, R.string.error_try_again.getString())) }
            }

            override fun onResponse(call: Call, response: Response)
            {
                // The body is read on OkHttp's thread, and string() consumes it.
                val text = response.body()?.string().orEmpty()
                // Error statuses are never parsed, and a parse that throws or yields null counts
                // as failure; a 200 with an unparseable body gives CommandError(200, body text).
                val result: Any? = if (response.isSuccessful) runCatching { JsonConverter.fromJson<T>(text, type) }.getOrNull() else null
                @Suppress("UNCHECKED_CAST")
                mainThread.post {
                    // Both outcomes are delivered through the main-thread handler, so callers
                    // always receive them on the main thread.
                    if (result != null) MNCallback.safeInvoke(onSuccess, result as T)
                    else MNCallback.safeInvoke(onError, CommandError(response.code(), text.ifBlank { response.message() }))
                }
            }
        })
    }
}
