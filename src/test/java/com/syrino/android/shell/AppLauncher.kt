package com.syrino.android.shell

import com.syrino.android.presenters.App
import com.syrino.android.stubs.pusher.PusherStandIn
import com.syrino.android.stubs.server.BackendStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start command (README): boots MBApplication and MainActivity under Robolectric
 * against the backend and Pusher stand-ins, and prints what is on screen. Settings:
 * -Dlaunch.email / -Dlaunch.password sign in first (a stored session), -Dlaunch.link opens a link.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher
{
    @Test
    fun launch()
    {
        val backend = BackendStub.start()
        val pusher = PusherStandIn().apply { start() }
        try
        {
            System.getProperty("launch.email")?.let { ShellHarness.storeSignIn(it, System.getProperty("launch.password", "")) }
            ShellHarness.launch(System.getProperty("launch.link"))
            ShellHarness.runUntil(15_000) { App.currentState >= 3 && ShellHarness.currentScreen() != "SplashFragment" }
            ShellHarness.runUntil(1_000) { false }
            println("App state: ${App.currentState}")
            println(ShellHarness.describeScreen())
        }
        finally
        {
            pusher.stop()
            backend.stop()
        }
    }
}
