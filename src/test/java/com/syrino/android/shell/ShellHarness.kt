package com.syrino.android.shell

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.syrino.android.contexts.MBApplication
import com.syrino.android.contexts.MainActivity
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.models.json.data.EventInstanceData
import com.syrino.android.models.json.data.ListData
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.models.configs.SharedPrefsConfig
import com.syrino.android.models.utils.SharedPrefUtil
import com.syrino.android.stubs.server.BackendStub
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.GalleryProvider
import com.syrino.android.views.navigation.FragmentNavigator
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Starts the app as its users do (the main activity, through the manifest) and watches it run. */
object ShellHarness
{
    /** Signs in as the app did on an earlier run, and keeps the token where the app keeps it. */
    fun storeSignIn(email: String, password: String): String
    {
        val token = call("POST", "networks/1/sessions", """{"email":"$email","password":"$password"}""", null)["token"].asString
        SharedPrefUtil.putString(SharedPrefsConfig.PREF_USER_TOKEN, """{"1":"$token"}""")
        SharedPrefUtil.putLong(SharedPrefsConfig.PREF_CURRENT_COMMUNITY_ID, 1)
        return token
    }

    /** Calls the backend stand-in as another device of the member with [userToken] would. */
    fun call(method: String, path: String, body: String, userToken: String?): JsonObject
    {
        val connection = URL("http://127.0.0.1:${BackendStub.DEFAULT_PORT}/api/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("X-App-Token", "app-token-1")
        if (userToken != null) connection.setRequestProperty("X-User-Token", userToken)
        if (method != "GET") connection.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.use { JsonParser.parseString(it.reader().readText()).asJsonObject }
    }

    /** Starts the main activity, opened with [link] when one is given. */
    fun launch(link: String? = null): ActivityController<MainActivity>
    {
        val intent = Intent(Intent.ACTION_MAIN).setClassName("com.syrino.android", MainActivity::class.java.name)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Runs the app (its main looper and clock, and real time for the network) until [done]. */
    fun runUntil(timeoutMillis: Long = 20_000, done: () -> Boolean): Boolean
    {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (runCatching(done).getOrDefault(false)) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * Runs the app until its calls in flight have answered, so that none lands in the next test's
     * setup for a screen of this one. Each test that starts the app calls it before it stops the stand-ins.
     */
    fun awaitCalls()
    {
        val client = NetworkPresenter::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient
        runUntil { client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }
    }

    /** What a presenter call answers, once the app has run until it does. */
    fun <T> fetch(call: (MNConsumer<T>) -> Unit): T
    {
        var result: T? = null
        call(MNConsumer { result = it })
        check(runUntil { result != null }) { "no answer" }
        return result!!
    }

    /** The next instance of the stand-in's event, as the events list builds its card. */
    fun event(): EventCard = EventCard.create(fetch<ListData<EventInstanceData>> {
        NetworkPresenter.getSpaceEventInstances(FragmentNavigator.getCurrentFragment(), 1, "upcoming", null, 10, it, MNConsumer { })
    }.items.first())

    /** Answers the photo picker the app started with a small image from the device's gallery. */
    fun pickGalleryPhoto(name: String)
    {
        val activity = MBApplication.getMainActivity()
        val pick = shadowOf(activity).nextStartedActivityForResult
        val photo = Uri.parse("content://gallery/$name")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Robolectric.setupContentProvider(GalleryProvider::class.java, "gallery")
        shadowOf(activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(png.toByteArray()))
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
    }

    fun currentScreen(): String = runCatching { FragmentNavigator.getCurrentFragment().javaClass.simpleName }.getOrDefault("(none)")

    /** What is on screen: the screen stack and the texts shown. */
    fun describeScreen(): String
    {
        val activity = MBApplication.getMainActivity()
        val screens = activity.supportFragmentManager.fragments.joinToString(" > ") { it.javaClass.simpleName }
        val popup = FullScreenContainerDialog.getInstance()?.getTopFragment()?.javaClass?.simpleName
        val texts = ArrayList<String>()
        collectTexts(activity.window.decorView, texts)
        return "Screens: $screens" + (popup?.let { "\nPopup: $it" } ?: "") + "\nCurrent: ${currentScreen()}\nTexts: " +
               texts.joinToString(" | ")
    }

    private fun collectTexts(view: View, texts: MutableList<String>)
    {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
