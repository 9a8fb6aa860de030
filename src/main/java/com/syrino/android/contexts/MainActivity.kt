/*
 * Binds app services to the activity's lifecycle. The location client is connected between onStart
 * and onStop, and Pusher is resumed and paused with onResume and onPause. Permission results go to
 * DevicePermissionHandler. A fresh create starts the boot through App.beginBoot. Each create and
 * each new intent passes the intent's link to DeepLinkManager, and failed links are logged and
 * shown in an error dialog. Drawer open and close events are relayed to the listeners registered
 * here.
 */
package com.syrino.android.contexts

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.syrino.android.R
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.User
import com.syrino.android.presenters.App
import com.syrino.android.presenters.AppSession
import com.syrino.android.presenters.link.DeepLinkManager
import com.syrino.android.presenters.link.DeepLinkResult
import com.syrino.android.presenters.network.PusherHandler
import com.syrino.android.presenters.permission.DevicePermissionHandler
import com.syrino.android.presenters.utils.SubscriptionHandler
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.utils.DialogUtil
import net.mediavrog.irr.DefaultRuleEngine
import timber.log.Timber

/**
 * The main activity: boots the app, hosts its screens (fragment_container) and the drawer, keeps
 * Pusher connected while it is in front, and hands the links it is opened with to DeepLinkManager.
 */
class MainActivity : AppCompatActivity(), SubscriptionHandler
{
    /** Told when the drawer opens or closes. */
    interface DrawerEventListener
    {
        fun onDrawerOpened()

        fun onDrawerClosed()
    }

    private lateinit var drawerLayout: DrawerLayout
    // Listeners are called in the order they were added; addDrawerEventListener keeps each one at
    // most once.
    private val drawerListeners = ArrayList<DrawerEventListener>()
    // Set on the first initializeFCM call and reused by later calls on this activity instance.
    private var fcmToken: String? = null

    // Built on first read, which onStart does; it stays connected only while the activity is
    // started.
    val googleApiClient: GoogleApiClient by lazy {
        GoogleApiClient.Builder(this).addApi(LocationServices.API).build()
    }

    // Built on the first getReviewRuleEngine call, with REVIEW_MINIMUM_APP_STARTS (5) passed to
    // DefaultRuleEngine.
    private val ruleEngine by lazy { DefaultRuleEngine(this, REVIEW_MINIMUM_APP_STARTS) }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        drawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener()
        {
            // Iterates over a copy, so a listener may add or remove listeners inside its callback
            // without a ConcurrentModificationException.
            override fun onDrawerOpened(drawerView: android.view.View) = ArrayList(drawerListeners).forEach { it.onDrawerOpened() }

            override fun onDrawerClosed(drawerView: android.view.View) = ArrayList(drawerListeners).forEach { it.onDrawerClosed() }
        })

        // Boot starts only on a fresh create; when the activity is recreated with saved state, for
        // example after rotation, it is not started again.
        if (savedInstanceState == null)
        {
            App.beginBoot()
        }
        routeDeepLink(intent)
    }

    override fun onNewIntent(intent: Intent)
    {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the link that just arrived, not
        // the one the activity was created with.
        setIntent(intent)
        routeDeepLink(intent)
    }

    /** The location client is connected while the activity is started (LocationTracker reads through it). */
    override fun onStart()
    {
        super.onStart()
        googleApiClient.connect()
    }

    override fun onStop()
    {
        googleApiClient.disconnect()
        super.onStop()
    }

    override fun onResume()
    {
        super.onResume()
        PusherHandler.resume()
        if (App.isNormalState)
        {
            // Runs only in the normal app state; if getCurrentFragment throws, runCatching turns
            // it into null and no fragment is told.
            runCatching { FragmentNavigator.getCurrentFragment() }.getOrNull()?.onMainFragmentResume()
        }
    }

    override fun onPause()
    {
        // Pusher is paused before super.onPause, the reverse of onResume, which resumes it after
        // super.onResume.
        PusherHandler.pause()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code and grant results are forwarded; the permission names are not.
        DevicePermissionHandler.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onBackPressed()
    {
        // An open drawer takes the back press: the drawer closes and the navigator is not called.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            closeDrawer(true)
            return
        }
        FragmentNavigator.handleBackPressed()
    }

    /** Links open through DeepLinkManager, which holds them back until a session is ready. */
    private fun routeDeepLink(intent: Intent?)
    {
        // An intent without data, such as a plain launcher start, routes nothing.
        val link = intent?.dataString ?: return
        Timber.d("Opened with link: $link")
        // The result arrives in onDeepLinkResult.
        DeepLinkManager.handleLink(link, false) { onDeepLinkResult(it) }
    }

    private fun onDeepLinkResult(result: DeepLinkResult)
    {
        // Successful results need nothing here; on failure the errorCode is logged and
        // originalError's message is shown, as empty text when the message is null.
        if (!result.isSuccess())
        {
            Timber.w("Deep link failed: ${result.errorCode}")
            DialogUtil.showError(result.originalError.message ?: "")
        }
    }

    /** FCM is a device service that can't be had here: the token is this install's own id. */
    fun initializeFCM()
    {
        // Only the first call makes a token: "local-" followed by a random UUID.
        if (fcmToken == null)
        {
            fcmToken = "local-" + java.util.UUID.randomUUID()
        }
        Timber.d("FCM token (stand-in): $fcmToken")
    }

    fun getReviewRuleEngine(): DefaultRuleEngine = ruleEngine

    //region Drawer
    fun openDrawer(animate: Boolean)
    {
        // Refreshed before opening so the names shown match the current session.
        refreshDrawer()
        drawerLayout.openDrawer(GravityCompat.START, animate)
    }

    fun closeDrawer(animate: Boolean)
    {
        drawerLayout.closeDrawer(GravityCompat.START, animate)
    }

    /** The drawer shows the network and the member signed in to it. */
    fun refreshDrawer()
    {
        // When not logged in, both names are cleared and neither Community.current nor
        // User.current is called.
        val loggedIn = AppSession.isLoggedIn()
        findViewById<TextView>(R.id.drawer_network_name).text = if (loggedIn) Community.current().name else ""
        findViewById<TextView>(R.id.drawer_user_name).text = if (loggedIn) User.current().fullName else ""
    }

    fun addDrawerEventListener(listener: DrawerEventListener)
    {
        // Adding a listener that is already registered does nothing, so each callback reaches it
        // once.
        if (!drawerListeners.contains(listener)) drawerListeners.add(listener)
    }

    fun removeDrawerEventListener(listener: DrawerEventListener)
    {
        // Removing a listener that isn't registered does nothing.
        drawerListeners.remove(listener)
    }
    //endregion

    companion object
    {
        // Passed to DefaultRuleEngine when ruleEngine is first built.
        private const val REVIEW_MINIMUM_APP_STARTS = 5
    }
}
