/*
 * Drives whole screens under Robolectric. Each test starts BackendStub, stores a sign-in, launches
 * the app through ShellHarness and waits for the main feed, then opens a screen with
 * FragmentNavigator and acts on it the way a user would. The view helpers walk visible view trees
 * to find text, input fields and the tappable view behind a label, searching the current fragment,
 * the full-screen popup or other shown dialogs. Results are checked in the server's stored
 * records, on screen and in toasts, with ShellHarness.runUntil running the app until a condition
 * holds or it gives up.
 */
package com.syrino.android.screens2

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.User
import com.syrino.android.models.utils.SharedPrefUtil
import com.syrino.android.models.constants.RsvpResponse
import com.syrino.android.presenters.App
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.shell.ShellHarness
import com.syrino.android.shell.ShellHarness.event
import com.syrino.android.shell.ShellHarness.fetch
import com.syrino.android.stubs.jira.JiraStandIn
import com.syrino.android.stubs.server.BackendStub
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.MainFeedFragment
import com.syrino.android.views.fragments.WebUiFragment
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.fragments.about.AboutSpaceFragment
import com.syrino.android.views.fragments.events.EventMessageAllPopup
import com.syrino.android.views.fragments.lists.content.EventsFragment
import com.syrino.android.views.fragments.lists.members.RsvpMembersFragment
import com.syrino.android.views.fragments.profile.ProfileEditFragment
import com.syrino.android.views.fragments.profile.ProfileFragment
import com.syrino.android.views.fragments.settings.SettingsAccountFragment
import com.syrino.android.views.fragments.settings.SettingsCancelFragment
import com.syrino.android.views.fragments.settings.SettingsPurchasesListFragment
import com.syrino.android.views.fragments.settings.legacy.InfoFragment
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
import org.robolectric.shadows.ShadowDialog

/** Spaces, events, profiles (issue 10) and settings, payments, web UI and tools (issue 11). */
@RunWith(RobolectricTestRunner::class)
class ScreensJobsTest
{
    // Set by bootSignedIn, which has to run before teardown reads this field.
    private lateinit var stub: BackendStub

    @After
    fun stopStandIn()
    {
        // Calls still in flight are waited out first, so none of them is cut off by the stop.
        ShellHarness.awaitCalls()
        stub.stop()
    }

    private fun bootSignedIn(setup: () -> Unit = {})
    {
        stub = BackendStub.start()
        // setup runs after the server starts but before the sign-in and launch, so anything it
        // adds is there when the app first loads.
        setup()
        ShellHarness.storeSignIn("ada@example.com", "lathe123")
        ShellHarness.launch()
        // The app counts as ready only when it is in the normal state and the main feed is the
        // current fragment; runUntil returns false if that never happens.
        assertTrue(ShellHarness.runUntil { App.isNormalState && FragmentNavigator.getCurrentFragment() is MainFeedFragment })
    }

    private fun find(root: View?, match: (View) -> Boolean): View?
    {
        // A view that is not VISIBLE is skipped together with all its children, so text on hidden
        // views never matches.
        if (root == null || root.visibility != View.VISIBLE) return null
        if (match(root)) return root
        // Depth-first in child order; the first match found is returned.
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun screen() = FragmentNavigator.getCurrentFragment().view

    /** A popup's title bar sits in the popup dialog, outside the screen's own view. */
    private fun popup() = if (FullScreenContainerDialog.isShowing()) FullScreenContainerDialog.getInstance()?.dialog?.window?.decorView else null

    /** Toasts are overlays over the activity (and over the popup dialog, when one is open). */
    private fun toastShows(text: String) =
        listOfNotNull(MBApplication.getMainActivity().window.decorView, FullScreenContainerDialog.getInstance()?.dialog?.window?.decorView)
            .any { root -> find(root) { it is TextView && it.text.toString() == text } != null }

    // Matches text contained anywhere in a TextView, so shows("1") holds for any label that has
    // that digit in it.
    private fun shows(text: String) = find(screen()) { it is TextView && it.text.toString().contains(text) } != null

    /** Taps what shows [text] on the screen, else on its popup's title bar: the view itself or the nearest parent that takes taps. */
    private fun tap(text: String)
    {
        var shown: View? = null
        // Polls until the exact text shows on the screen or in the popup and keeps the view found;
        // on failure, the message describes the screen.
        assertTrue("'$text' not shown: " + ShellHarness.describeScreen(),
                   ShellHarness.runUntil {
                       val match = { view: View -> view is TextView && view.text.toString() == text }
                       (find(screen(), match) ?: find(popup(), match)).also { shown = it } != null
                   })
        var view = shown
        // Climbs to the nearest view with a click listener, so a label inside a clickable row taps
        // the row.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        // Throws if no view up the chain takes clicks.
        view!!.performClick()
    }

    /** The field that shows [hint]: its own hint, or the hint label an EditComponent lays over it. */
    private fun field(hint: String) = find(screen()) { view ->
        view is EditText && (view.hint?.toString() == hint || (view.parent as ViewGroup).let { box ->
            (0 until box.childCount).any { (box.getChildAt(it) as? TextView)?.takeIf { label -> label !is EditText }?.text?.toString() == hint }
        })
    } as EditText?

    private fun type(hint: String, text: String) = field(hint)!!.setText(text)

    //region Issue 10
    @Test
    fun joiningACircleFromItsAboutScreenMakesTheUserAMember()
    {
        // The seed's Turning Circle (9) is a public circle that the signed-in member has not joined.
        bootSignedIn()
        // The space is loaded straight from the server, so its member count is the one the screen
        // starts from.
        val space = fetch<SpaceInfo> { SpaceInfo.fetchFromSpaceId(FragmentNavigator.getCurrentFragment(), 9, it, MNConsumer { }) }
        val count = space.memberCount
        val about = AboutSpaceFragment.create(space)
        FragmentNavigator.showFragment(about)
        tap("Join")
        // The screen marks the space joined once the stand-in has answered.
        assertTrue(ShellHarness.runUntil { about.space.isMember })
        // record reads member 1 as the server stored it, so the join is checked where it was saved
        // and not only on screen.
        assertTrue(stub.record("members", 1).getAsJsonArray("member_of_ids").any { it.asLong == 9L })
        // One join raises the count by exactly one.
        assertEquals(count + 1, about.space.memberCount)
    }

    @Test
    fun eventsTabsListTheInstances()
    {
        bootSignedIn()
        FragmentNavigator.showFragment(EventsFragment.create())
        assertTrue(ShellHarness.runUntil { shows("Open workshop night") })
    }

    @Test
    fun anRsvpOfYesMovesTheMemberToTheYesTab()
    {
        bootSignedIn()
        val card = event()
        var answered = false
        // handleRsvpClick answers through its callback; waiting on the flag makes sure the answer
        // is stored before the member list is opened.
        card.handleRsvpClick(FragmentNavigator.getCurrentFragment(), RsvpResponse.YES) { answered = true }
        assertTrue(ShellHarness.runUntil { answered })
        FragmentNavigator.showFragment(RsvpMembersFragment.create(card))
        // The signed-in member's name then shows on the RSVP list.
        assertTrue(ShellHarness.runUntil { shows("Ada Marsh") })
    }

    @Test
    fun deletingAnEventRemovesIt()
    {
        bootSignedIn()
        // The delete form of the popup confirms with Delete.
        EventMessageAllPopup.createForDelete(event()).show()
        tap("Delete")
        // The post is gone once looking it up in the server's records throws, so the wait is for
        // the lookup to fail.
        assertTrue(ShellHarness.runUntil { runCatching { stub.record("posts", 106) }.isFailure })
    }

    @Test
    fun followingAMemberChangesTheFollowerCount()
    {
        bootSignedIn()
        FragmentNavigator.showFragment(ProfileFragment.createForUser(3))
        tap("Follow")
        // The follow is checked first in the server's record and then on the profile, as the
        // Following label and a count containing 1.
        assertTrue(ShellHarness.runUntil { stub.record("members", 1).getAsJsonArray("followed_member_ids").any { it.asLong == 3L } })
        assertTrue(ShellHarness.runUntil { shows("Following") && shows("1") })
    }

    /** The shown dialogs that say [text]. */
    private fun dialogsSaying(text: String) = ShadowDialog.getShownDialogs().count { dialog -> find(dialog.window?.decorView) { it is TextView && it.text.toString() == text } != null }

    @Test
    fun aFollowThatFailsIsToldAndCanBeTriedAgain()
    {
        bootSignedIn()
        FragmentNavigator.showFragment(ProfileFragment.createForUser(3))
        assertTrue(ShellHarness.runUntil { shows("Follow") })
        // The server can't be reached: each tap on Follow is answered by the connection error.
        ShellHarness.awaitCalls()
        // Calls already running are waited out before the stop, so only the taps below meet the
        // stopped server.
        stub.stop()
        val error = MBApplication.getContext().getString(com.syrino.android.R.string.error_connection)
        tap("Follow")
        // Counting dialogs with the error text tells a new report apart from one still on screen.
        assertTrue(ShellHarness.runUntil { dialogsSaying(error) == 1 })
        // A condition that never holds just keeps the app running for the given span before the
        // next tap.
        ShellHarness.runUntil(600) { false }
        tap("Follow")
        // The second tap brings a second error dialog, so Follow can be tapped again after a
        // failure.
        assertTrue(ShellHarness.runUntil { dialogsSaying(error) == 2 })
    }

    @Test
    fun editingTheBioShowsItOnTheProfile()
    {
        bootSignedIn()
        FragmentNavigator.showFragment(ProfileEditFragment.create())
        // field finds an EditText by its own hint or by a sibling TextView label in the same
        // parent that is not itself an EditText; the wait lets the edit screen lay out first.
        assertTrue(ShellHarness.runUntil { field("Mini bio") != null })
        type("Mini bio", "Carves spoons")
        tap("Save")
        // The saved bio must reach User.current before the profile opens, so the profile reads the
        // updated user.
        assertTrue(ShellHarness.runUntil { User.current().miniBio == "Carves spoons" })
        FragmentNavigator.showFragment(ProfileFragment.createForCurrentUser())
        assertTrue(ShellHarness.runUntil { shows("Carves spoons") })
    }

    @Test
    fun decliningToSaveOnBackDropsTheEdits()
    {
        bootSignedIn()
        FragmentNavigator.showFragment(ProfileEditFragment.create())
        assertTrue(ShellHarness.runUntil { field("Mini bio") != null })
        type("Mini bio", "Carves spoons")
        // Going back with unsaved edits brings up a dialog; its No button is found through the
        // localized string.
        FragmentNavigator.handleBackPressed()
        val no = MBApplication.getContext().getString(com.syrino.android.R.string.no)
        assertTrue(ShellHarness.runUntil { dialogsSaying(no) == 1 })
        var button = find(ShadowDialog.getLatestDialog().window!!.decorView) { it is TextView && it.text.toString() == no }
        // As in tap, climb to the view that holds the click listener.
        while (button != null && !button.hasOnClickListeners()) button = button.parent as? View
        button!!.performClick()
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() !is ProfileEditFragment })
        // Declining leaves the user clean and the bio unchanged.
        assertFalse(User.current().isDirty)
        assertNotEquals("Carves spoons", User.current().miniBio)
    }
    //endregion

    //region Issue 11
    /** Types [address] into the account's email row and submits it. */
    private fun changeEmail(address: String)
    {
        // The account row's text is the label and the current address joined by a newline, and tap
        // needs that exact text.
        tap("Change email\nada@example.com")
        // The edit dialog is the one shown last, and its first EditText receives the address.
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView
        (find(dialog) { it is EditText } as EditText).setText(address)
        // The confirm button is matched against the okay string, ignoring case.
        find(dialog) { it is android.widget.Button && it.text.toString().equals(MBApplication.getContext().getString(com.syrino.android.R.string.okay), true) }!!.performClick()
    }

    @Test
    fun theAccountEmailRejectsAnInvalidAddressAndSavesAValidOne()
    {
        bootSignedIn()
        SettingsAccountFragment().show()
        changeEmail("not-an-address")
        // An invalid address only brings a toast, and the server record keeps the old email.
        assertTrue(ShellHarness.runUntil { toastShows(MBApplication.getContext().getString(com.syrino.android.R.string.error_email_invalid)) })
        assertEquals("ada@example.com", stub.record("members", 1)["email"].asString)
        changeEmail("ada@marsh.example")
        // A valid address is then stored on the server.
        assertTrue(ShellHarness.runUntil { stub.record("members", 1)["email"].asString == "ada@marsh.example" })
    }

    @Test
    fun thePurchasesListPages()
    {
        bootSignedIn()
        // Adds 25 purchases to the server before the list opens.
        repeat(25) { stub.grantPurchase(1, 1) }
        SettingsPurchasesListFragment.forActiveSubscriptions().show()
        assertTrue(ShellHarness.runUntil { shows("Pro Builders") })
        val list = FragmentNavigator.getCurrentFragment() as SettingsPurchasesListFragment
        // loadMore is called directly and its page handed to onLoadSuccess; after that the list
        // reports nothing more to load.
        list.loadMore(MNConsumer { list.onLoadSuccess(it) }, MNConsumer { })
        assertTrue(ShellHarness.runUntil { !list.hasMore() })
    }

    @Test
    fun cancellingASubscriptionReachesTheStandIn()
    {
        // The purchase is granted in setup, before the launch, so it exists when the app first
        // loads.
        bootSignedIn { stub.grantPurchase(1, 1) }
        // The purchased bundle is read from the server to build the cancel screen.
        val purchase = fetch<com.syrino.android.models.json.data.finance.PurchasedBundleData> {
            NetworkPresenter.getPurchasedBundle(FragmentNavigator.getCurrentFragment(), 1, it, MNConsumer { })
        }
        // create can return null, and !! fails the test if it does.
        FragmentNavigator.showFragment(SettingsCancelFragment.create(purchase)!!)
        // The stand-in's bundle is sold in the app (not external): its screen cancels with one button.
        tap("Cancel subscription")
        // The cancellation shows up as a toast.
        assertTrue(ShellHarness.runUntil { toastShows("Subscription canceled") })
    }

    @Test
    fun aWebPageShowsAToastAndReturnsToTheApp()
    {
        bootSignedIn()
        WebUiNavigator.inNetwork().settings().show()
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is WebUiFragment })
        val page = FragmentNavigator.getCurrentFragment() as WebUiFragment
        // The page's JavaScript interface is fetched from the WebView shadow under the name
        // MBAndroid, and its methods are called by reflection with JSON strings, just as a script
        // on the page would call them.
        val bridge = shadowOf(find(page.view) { it is android.webkit.WebView } as android.webkit.WebView).getJavascriptInterface("MBAndroid")
        bridge.javaClass.getMethod("showToast", String::class.java).invoke(bridge, """{"message":"Saved","type":"success"}""")
        assertTrue(ShellHarness.runUntil { toastShows("Saved") })
        // returnToApp leaves the web screen, which the wait below confirms.
        bridge.javaClass.getMethod("returnToApp", String::class.java).invoke(bridge, "{}")
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() !is WebUiFragment })
    }

    @Test
    fun aWebPagesHeaderButtonIsTakenAgainOnceThePageHasAnswered()
    {
        bootSignedIn()
        WebUiNavigator.inNetwork().settings().show()
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is WebUiFragment })
        val page = FragmentNavigator.getCurrentFragment() as WebUiFragment
        val web = shadowOf(find(page.view) { it is android.webkit.WebView } as android.webkit.WebView)
        // onToolbarButtonPressed is private, so it is reached by reflection.
        val press = WebUiFragment::class.java.getDeclaredMethod("onToolbarButtonPressed").apply { isAccessible = true }
        press.invoke(page)
        // The callback of the script run for the first tap is kept so the test can answer it.
        val asked = web.lastEvaluatedJavascriptCallback
        // The page did not handle the tap; the next tap asks it again.
        asked.onReceiveValue("false")
        press.invoke(page)
        // The second tap runs the header-button script again.
        assertEquals("!!M && M.MobileApps.handleHeaderButton()", web.lastEvaluatedJavascript)
        // Compared by identity: a different callback shows that the second tap asked the page anew
        // rather than waiting on the first answer.
        assertTrue(asked !== web.lastEvaluatedJavascriptCallback)
    }

    @Test
    fun aBugReportIsFiledAndItsKeyShown()
    {
        // The tracker server is created before boot and stopped in finally, so a failing test does
        // not leave it running.
        val jira = JiraStandIn()
        try
        {
            bootSignedIn()
            // The assignee picked for the last report, as the reporter keeps it.
            SharedPrefUtil.putString("pref_jira_user", "5b10a2844c20165700ede21g")
            SharedPrefUtil.putString("pref_jira_user_friendly", "Dana Reyes")
            InfoFragment().show()
            tap("Report an issue")
            // The report form shows the display name stored for the assignee.
            assertTrue(ShellHarness.runUntil { shows("Dana Reyes") })
            type("Title", "Feed is empty")
            // Filing creates the first issue key on the tracker server, and that key then appears
            // in a toast.
            tap("Report")
            assertTrue(ShellHarness.runUntil { jira.issues.containsKey("APP-1") })
            assertTrue(ShellHarness.runUntil { toastShows("APP-1") })
        }
        finally
        {
            jira.stop()
        }
    }
    //endregion
}
