/*
 * Builds MainActivity through Robolectric's full lifecycle and checks that it registers itself as
 * the application's main activity and inflates the fragment container. Teardown waits for any
 * harness calls the start began.
 */
package com.syrino.android.contexts

import com.syrino.android.R
import com.syrino.android.shell.ShellHarness
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest
{
    @After
    fun awaitCalls() = ShellHarness.awaitCalls()

    @Test
    fun startsThroughTheManifest()
    {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertSame(activity, MBApplication.getMainActivity())
        assertNotNull(activity.findViewById(R.id.fragment_container))
    }
}
