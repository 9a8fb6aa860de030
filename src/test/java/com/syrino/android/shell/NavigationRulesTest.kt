/*
 * Drives the signed-in app through its navigation rules: popups stacked in the full-screen
 * container dialog, back presses, popping to the main feed, leaving the app, and a confirmation
 * dialog's answer. Each test starts from the main feed that the @Before method waits for. It acts
 * through FragmentNavigator or DialogUtil, then polls with ShellHarness.runUntil, because screens
 * and dialogs change only as the main looper runs.
 */
package com.syrino.android.shell

import android.widget.Button
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.json.data.webui.JSConfirmDialogData
import com.syrino.android.stubs.server.BackendStub
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.dialogs.component.SmallDialog
import com.syrino.android.views.fragments.MainFeedFragment
import com.syrino.android.views.fragments.settings.SettingsRootFragment
import com.syrino.android.views.fragments.settings.SettingsAccountFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.utils.DialogUtil
import com.syrino.android.presenters.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules screens move by (popups, back, results) and the shell's dialogs, on the running app. */
@RunWith(RobolectricTestRunner::class)
class NavigationRulesTest
{
    // Nullable so that the @After method can still run when starting the backend throws during
    // setup.
    private var stub: BackendStub? = null

    @Before
    fun bootSignedIn()
    {
        stub = BackendStub.start()
        ShellHarness.storeSignIn("ada@example.com", "lathe123")
        ShellHarness.launch()
        assertTrue(ShellHarness.runUntil { App.isNormalState && FragmentNavigator.getCurrentFragmentNonDialog() is MainFeedFragment })
    }

    @After
    fun stopStandIn()
    {
        // Waiting first lets requests still in flight be answered by the running backend before it
        // stops.
        ShellHarness.awaitCalls()
        stub?.stop()
    }

    @Test
    fun popupsStackInTheContainerAndBackUnstacksThem()
    {
        FragmentNavigator.showFragment(SettingsRootFragment())
        FragmentNavigator.showFragment(SettingsAccountFragment())
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is SettingsAccountFragment })
        // The settings screens are popups: they sit in the container dialog, while the screen
        // beneath stays the main feed.
        assertTrue(FullScreenContainerDialog.isShowing())
        assertTrue(FragmentNavigator.getCurrentFragmentNonDialog() is MainFeedFragment)

        // Each back press removes one popup; the second one empties the container, which then
        // closes.
        FragmentNavigator.handleBackPressed()
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is SettingsRootFragment })
        FragmentNavigator.handleBackPressed()
        assertTrue(ShellHarness.runUntil { !FullScreenContainerDialog.isShowing() && FragmentNavigator.getCurrentFragment() is MainFeedFragment })
    }

    @Test
    fun popToMainFeedClosesEveryPopup()
    {
        FragmentNavigator.showFragment(SettingsRootFragment())
        FragmentNavigator.showFragment(SettingsAccountFragment())
        FragmentNavigator.popToMainFeedFragment()
        assertTrue(ShellHarness.runUntil { !FullScreenContainerDialog.isShowing() })
        assertTrue(FragmentNavigator.getCurrentFragment() is MainFeedFragment)
    }

    @Test
    fun backOnTheMainScreenLeavesTheApp()
    {
        val activity = MBApplication.getMainActivity()
        FragmentNavigator.handleBackPressed()
        // Back with no popup open finishes the activity rather than changing screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun confirmationDialogReportsRejectOnItsRejectButton()
    {
        val data = JSConfirmDialogData().apply {
            title = "Leave the page?"
            confirmTitle = "Leave"
            rejectTitle = "Stay"
        }
        val answers = ArrayList<Boolean>()
        DialogUtil.showConfirmationDialog(data) { answers.add(it) }
        assertTrue(ShellHarness.runUntil { findSmallDialog() != null })
        val buttons = ArrayList<Button>()
        // Buttons are gathered depth-first in view order, so the list below gives their on-screen
        // order, with reject before confirm.
        collectButtons(findSmallDialog()!!.dialog!!.window!!.decorView, buttons)
        assertEquals(listOf("Stay", "Leave"), buttons.map { it.text.toString() })
        // The reject button answers false and closes the dialog.
        buttons[0].performClick()
        assertEquals(listOf(false), answers)
        assertTrue(ShellHarness.runUntil { findSmallDialog() == null })
    }

    // Looks among the activity's attached fragments, so null means the dialog has closed.
    private fun findSmallDialog(): SmallDialog? =
        MBApplication.getMainActivity().supportFragmentManager.fragments.filterIsInstance<SmallDialog>().firstOrNull()

    private fun collectButtons(view: android.view.View, buttons: MutableList<Button>)
    {
        if (view is Button) buttons.add(view)
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collectButtons(view.getChildAt(i), buttons)
    }
}
