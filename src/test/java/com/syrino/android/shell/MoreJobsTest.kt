package com.syrino.android.shell

import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.utils.ImageKitUtil
import com.syrino.android.presenters.App
import com.syrino.android.presenters.AppSession
import com.syrino.android.presenters.link.DeepLinkManager
import com.syrino.android.presenters.location.LocationTracker
import com.syrino.android.stubs.server.BackendStub
import com.syrino.android.views.dialogs.component.SmallDialog
import com.syrino.android.views.fragments.MainFeedFragment
import com.syrino.android.views.fragments.content.PostDetailFragment
import com.syrino.android.views.fragments.onboarding.signin.SignInEmailFragment
import com.syrino.android.views.navigation.FragmentNavigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Session validation (A3), RSVP from the event's detail (D3), location (G5) and ImageKit URLs (H3). */
@RunWith(RobolectricTestRunner::class)
class MoreJobsTest
{
    // Nullable rather than lateinit, so stopStandIn also works for the ImageKit test, which never
    // starts a stub.
    private var stub: BackendStub? = null

    @After
    fun stopStandIn()
    {
        ShellHarness.awaitCalls()
        stub?.stop()
    }

    // Returns the stored session's token. The wait checks the non-dialog fragment, so a popup over
    // the feed does not hold it up.
    private fun bootSignedIn(): String
    {
        stub = BackendStub.start()
        val token = ShellHarness.storeSignIn("ada@example.com", "lathe123")
        ShellHarness.launch()
        assertTrue(ShellHarness.runUntil { App.isNormalState && FragmentNavigator.getCurrentFragmentNonDialog() is MainFeedFragment })
        return token
    }

    // Opens a second session with no token through the sign-in call and returns that session's
    // token.
    private fun signInElsewhere(email: String, password: String) =
        ShellHarness.call("POST", "networks/1/sessions", """{"email":"$email","password":"$password"}""", null)["token"].asString

    // Depth-first, parent before children. An invisible or gone view hides its whole subtree, and
    // the first match in child order wins.
    private fun find(root: View?, match: (View) -> Boolean): View?
    {
        if (root == null || root.visibility != View.VISIBLE) return null
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun textIn(root: View?, text: String) = find(root) { it is TextView && it.text.toString() == text }

    /** Taps what shows [text] in [root]: the view itself or the nearest parent that takes taps. */
    private fun tap(root: () -> View?, text: String)
    {
        assertTrue("'$text' not shown: " + ShellHarness.describeScreen(), ShellHarness.runUntil { textIn(root(), text) != null })
        var view = textIn(root(), text)
        // Climbs until a view has a click listener. If the root is reached without one, view ends
        // as null and !! fails the test.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    // The decor view of the first SmallDialog fragment's dialog, or null while none is shown;
    // callers pass it as a function so each poll looks again.
    private fun smallDialog() = MBApplication.getMainActivity().supportFragmentManager.fragments.filterIsInstance<SmallDialog>().firstOrNull()?.dialog?.window?.decorView

    //region A3: session validation
    @Test
    fun aMemberWhoLeftOnAnotherDeviceIsToldOnBootAndSignedOut()
    {
        stub = BackendStub.start()
        ShellHarness.storeSignIn("ada@example.com", "lathe123")
        // The member is deleted through another session before launch, so the stored token is
        // already stale when the app starts.
        ShellHarness.call("DELETE", "me", "", signInElsewhere("ada@example.com", "lathe123"))
        ShellHarness.launch()
        tap(::smallDialog, "OK")
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is SignInEmailFragment })
        // Besides landing on sign-in, the app must not reach state 100 and must hold no token.
        assertNotEquals(100, App.currentState)
        assertFalse(AppSession.hasUserToken())
    }
    //endregion

    //region D3: RSVP
    @Test
    fun goingFromTheEventDetailReachesTheStandIn()
    {
        bootSignedIn()
        DeepLinkManager.handleLink("https://syrino.example/spaces/1/posts/106", false) { }
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is PostDetailFragment })
        // The search is limited to the detail fragment's view, so a "Going" text elsewhere is not
        // tapped.
        tap({ FragmentNavigator.getCurrentFragment().view }, "Going")
        val ben = signInElsewhere("ben@example.com", "solder42")
        // Checked from another member's session: the poll passes once member id 1 is listed as
        // going for instance 1.
        assertTrue(ShellHarness.runUntil {
            ShellHarness.call("GET", "events/106/members?rsvp=yes&instance=1", "", ben)["items"].asJsonArray.any { it.asJsonObject["id"].asLong == 1L }
        })
        assertTrue(ShellHarness.runUntil { textIn(FragmentNavigator.getCurrentFragment().view, "You are going!") != null })
    }
    //endregion

    //region G5: location
    @Test
    fun theLocationPromptWaitsForDeviceLocationAndStopsOnceOneIsSaved()
    {
        // The seed network has the location feature (10); Ada has saved no location.
        val ada = bootSignedIn()
        val device = shadowOf(MBApplication.getContext().getSystemService(LocationManager::class.java))
        // With device location off no prompt is due; once it is on, the prompt is due because no
        // location is saved yet.
        device.setLocationEnabled(false)
        assertFalse(LocationTracker.shouldPromptForLocation())
        device.setLocationEnabled(true)
        assertTrue(LocationTracker.shouldPromptForLocation())
        ShellHarness.call("PUT", "me", """{"changes":{"location":"Leeds"}}""", ada)
        var refreshed = false
        // The saved location reaches the app only through this refresh, which is awaited before
        // the prompt is checked again.
        App.refresh(MBApplication.getMainActivity(), { refreshed = it }, false, true)
        assertTrue(ShellHarness.runUntil { refreshed })
        assertFalse(LocationTracker.shouldPromptForLocation())
    }
    //endregion

    //region H3: ImageKit URLs
    @Test
    fun imageKitPathsReplaceTheSizeAndKeepOtherTransforms()
    {
        val path = "https://ik.example.com/u/a.png?tr=bl-10,w-100,c-crop"
        // Width 100 and the crop become w-200,h-300 with maintain-ratio, while bl-10 keeps its
        // place first. The circle form uses the same 48 for width and height and adds r-max and
        // f-png.
        assertEquals("https://ik.example.com/u/a.png?tr=bl-10,w-200,h-300,c-maintain-ratio", ImageKitUtil.generateImagePath(path, 200, 300))
        assertEquals("https://ik.example.com/u/a.png?tr=bl-10,w-48,h-48,c-maintain-ratio,r-max,f-png", ImageKitUtil.generateCircleImagePath(path, 48))
        // A path with another query parameter takes its transforms after it.
        assertEquals("https://ik.example.com/u/a.png?v=2&tr=w-48,h-48,c-maintain-ratio,r-max,f-png", ImageKitUtil.generateCircleImagePath("https://ik.example.com/u/a.png?v=2", 48))
    }
    //endregion
}
