/*
 * Reaches the parts of the app that only a full start shows: sign-up with terms and an avatar, a
 * private network's join button, the debug console, an article's HTML, and links from other apps.
 * It drives views as a user would. The helpers find visible views by predicate across the current
 * screen and the container dialog, tap them by their text, and poll with ShellHarness.runUntil
 * while the main looper runs. Every test must assign stub, since the @After method stops it
 * unconditionally and an unset lateinit would throw there.
 */
package com.syrino.android.shell

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.contexts.MainActivity
import com.syrino.android.models.data.User
import com.syrino.android.presenters.App
import com.syrino.android.presenters.ContentController
import com.syrino.android.stubs.server.BackendStub
import com.syrino.android.views.dialogs.bugreporter.DebugConsoleFragment
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.CameraFragment
import com.syrino.android.views.fragments.MainFeedFragment
import com.syrino.android.views.fragments.content.PostDetailFragment
import com.syrino.android.views.fragments.onboarding.signin.SignInEmailFragment
import com.syrino.android.views.fragments.onboarding.signup.SignUpFragment
import com.syrino.android.views.fragments.settings.StrictPrivacyPopup
import com.syrino.android.views.fragments.settings.legacy.InfoFragment
import com.syrino.android.views.navigation.FragmentNavigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The parts that only a start reaches: sign-up, the debug console, article HTML, links from other apps. */
@RunWith(RobolectricTestRunner::class)
class StartedPartsTest
{
    private lateinit var stub: BackendStub

    @After
    fun stopStandIn()
    {
        ShellHarness.awaitCalls()
        stub.stop()
    }

    private fun string(res: Int) = MBApplication.getMainActivity().getString(res)

    private fun on(screen: Class<*>) = ShellHarness.runUntil { screen.isInstance(FragmentNavigator.getCurrentFragment()) }

    // Depth-first, each parent before its children; an invisible view hides its whole subtree, and
    // a null root gives an empty list.
    private fun find(root: View?, match: (View) -> Boolean): List<View>
    {
        if (root == null || root.visibility != View.VISIBLE) return emptyList()
        val children = if (root is ViewGroup) (0 until root.childCount).flatMap { find(root.getChildAt(it), match) } else emptyList()
        return (if (match(root)) listOf(root) else emptyList()) + children
    }

    /** The current screen, with its popup's title bar when it is a popup. */
    private fun screen(match: (View) -> Boolean) =
        (find(FragmentNavigator.getCurrentFragment().view, match) + find(FullScreenContainerDialog.getInstance()?.dialog?.window?.decorView, match)).distinct()

    // Matches a substring, while tap below needs the exact text. Both search the current fragment
    // and the container dialog; their union is made distinct because a popup's views also lie
    // inside that dialog's window.
    private fun shows(text: String) = ShellHarness.runUntil { screen { it is TextView && it.text.toString().contains(text) }.isNotEmpty() }

    /** Taps the view, or the nearest parent that takes taps. */
    private fun tap(view: View): Boolean = if (view.hasOnClickListeners() || view.parent !is View) view.performClick() else tap(view.parent as View)

    private fun tap(text: String)
    {
        // The message carries describeScreen so a failure shows what was on screen; if only a
        // longer text contains the target, this passes but first() below finds no exact match and
        // throws.
        assertTrue("'$text' not shown: " + ShellHarness.describeScreen(), shows(text))
        tap(screen { it is TextView && it.text.toString() == text }.first())
    }

    // EditTexts in view order; the sign-up test relies on that order.
    private fun fields() = screen { it is EditText }.map { it as EditText }

    private fun bootSignedIn()
    {
        stub = BackendStub.start()
        ShellHarness.storeSignIn("ada@example.com", "lathe123")
        ShellHarness.launch()
        // on checks the current fragment, so a popup left over the feed fails this start.
        assertTrue(ShellHarness.runUntil { App.isNormalState } && on(MainFeedFragment::class.java))
    }

    @Test
    fun newMemberSignsUpWithTermsAndAvatarIntoTheMainFeed()
    {
        stub = BackendStub.start()
        ShellHarness.launch()
        assertTrue(on(SignInEmailFragment::class.java))
        tap(string(R.string.create_account))
        assertTrue(on(SignUpFragment::class.java))
        // zip pairs the fields in view order with email, full name and password, and stops at the
        // shorter list; the first value has no @, so Next shows the invalid-email error and the
        // screen stays.
        fields().zip(listOf("nia-at-example", "Nia Okafor", "plane456")).forEach { (field, text) -> field.setText(text) }
        tap(string(R.string.next))
        assertTrue(shows(string(R.string.error_email_invalid)))
        assertTrue(FragmentNavigator.getCurrentFragment() is SignUpFragment)

        // Only the email is corrected; the other fields keep their text.
        fields()[0].setText("nia@example.com")
        tap(string(R.string.next))
        assertTrue(on(StrictPrivacyPopup::class.java))
        // The first toggle on the privacy popup is ticked before agreeing.
        tap(screen { it is CompoundButton }.first())
        tap(string(R.string.agree_and_continue))
        assertTrue(on(CameraFragment::class.java))
        assertTrue(ShellHarness.runUntil { screen { it.id == R.id.picker_button }.isNotEmpty() })
        tap(screen { it.id == R.id.picker_button }.first())
        // Answers the picker started by the tap above; pickGalleryPhoto reads the next started
        // activity, so it must follow that tap.
        ShellHarness.pickGalleryPhoto("nia.png")
        tap(string(R.string.okay))

        assertTrue(ShellHarness.runUntil { App.isNormalState && FragmentNavigator.getCurrentFragmentNonDialog() is MainFeedFragment })
        // The member is read back from the backend's records by the signed-in user's id; last_name
        // is the last word of the full name typed earlier.
        val member = stub.record("members", User.current().id)
        assertEquals("nia@example.com", member.get("email").asString)
        assertEquals("Okafor", member.get("last_name").asString)
        assertTrue(member.get("avatar_url").asString.contains("/api/images/avatar-"))
    }

    @Test
    fun aPrivateNetworksJoinButtonAsksForAccessInsteadOfSigningUp()
    {
        // This run's network is private.
        val data = java.io.File.createTempFile("private-network", ".json").apply { deleteOnExit() }
        // Only the first public privacy value in a copy of the default data changes, and the copy
        // is served on the default port.
        data.writeText(java.io.File(BackendStub.DEFAULT_DATA).readText().replaceFirst("\"privacy\": \"public\"", "\"privacy\": \"private\""))
        stub = BackendStub.start(BackendStub.DEFAULT_PORT, data.path)
        ShellHarness.launch()
        assertTrue(on(SignInEmailFragment::class.java))
        tap(string(R.string.request_to_join))
        // Access is asked of a signed-in member: the screen says so, and stays.
        val asks = string(R.string.request_access_sign_in_first)
        // Every shown dialog is searched, since screen only looks at the current fragment and the
        // container dialog.
        assertTrue(ShellHarness.runUntil { ShadowDialog.getShownDialogs().any { dialog -> find(dialog.window?.decorView) { it is TextView && it.text.toString() == asks }.isNotEmpty() } })
        assertTrue(FragmentNavigator.getCurrentFragment() is SignInEmailFragment)
    }

    @Test
    fun debugConsoleRunsTypedCommandsAndShowsTheirErrors()
    {
        bootSignedIn()
        InfoFragment().show()
        tap(string(R.string.debug_console))
        assertTrue(on(DebugConsoleFragment::class.java))
        // single also checks that the console shows exactly one field.
        val input = fields().single()
        input.setText("def --all")
        // The Done action runs the typed command.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(shows("com.syrino.android"))
        // The value twelve is no integer, so the console reports a NumberFormatException and stays
        // open.
        input.setText("pref --int shop.count twelve")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(shows("Error: NumberFormatException"))
        assertTrue(FragmentNavigator.getCurrentFragment() is DebugConsoleFragment)
    }

    @Test
    fun articleDetailLoadsItsWrappedTextWithTheBridgeItsScriptCalls()
    {
        bootSignedIn()
        // Post 102 is opened directly by id, without going through the feed.
        ContentController.selectPostId(102).go()
        assertTrue(on(PostDetailFragment::class.java))
        assertTrue(ShellHarness.runUntil { screen { it is WebView }.isNotEmpty() })
        val page = shadowOf(screen { it is WebView }.first() as WebView)
        // The HTML handed to the WebView with a base URL: the article's text wrapped in a page
        // whose head carries a script.
        val html = page.lastLoadDataWithBaseURL.data
        assertTrue(html, html.startsWith("<html><head><script>") && html.endsWith("<body><p>Tung, linseed and Danish oil.</p></body></html>"))
        // The script calls MBAndroid.openVideo, and an interface of that name is registered on the
        // WebView.
        assertTrue(html.contains("MBAndroid.openVideo") && page.getJavascriptInterface("MBAndroid") != null)
    }

    @Test
    fun linksOfTheRoutersFormsReachTheApp()
    {
        stub = BackendStub.start()
        val packageManager = MBApplication.getContext().packageManager
        // Asks the package manager which activities accept a browsable view of the link, which
        // follows the manifest's intent filters.
        fun handlers(link: String) = packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(link))
                                                                              .addCategory(Intent.CATEGORY_BROWSABLE), 0)
            .map { it.activityInfo.name }
        assertEquals(listOf(MainActivity::class.java.name), handlers("syrino://spaces/1/posts/102"))
        assertEquals(listOf(MainActivity::class.java.name), handlers("https://syrino.example/spaces/1/posts/102"))
        // A link on another host has no handler in the app.
        assertEquals(emptyList<String>(), handlers("https://example.org/spaces/1/posts/102"))

        ShellHarness.storeSignIn("ada@example.com", "lathe123")
        // The sign-in is stored before launch, so the custom-scheme link opens the post once boot
        // ends.
        ShellHarness.launch("syrino://spaces/1/posts/102")
        assertTrue(on(PostDetailFragment::class.java))
    }
}
