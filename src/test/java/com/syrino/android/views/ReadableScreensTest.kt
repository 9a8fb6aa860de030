/*
 * Launches the app under Robolectric against a BackendStub and checks that texts stand out from
 * what is drawn behind them. Views are found by a depth-first walk over the activity window and
 * every showing dialog, topmost first, retried with ShellHarness.runUntil; behind() rasterises the
 * window and samples one pixel, and assertReadable demands a contrast ratio of at least 3.0.
 * NATIVE graphics mode makes Robolectric draw the real pixels that sampling reads.
 */
package com.syrino.android.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.finance.PurchasedBundleData
import com.syrino.android.presenters.App
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.shell.ShellHarness
import com.syrino.android.stubs.server.BackendStub
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.MainFeedFragment
import com.syrino.android.views.fragments.PinnedItemsFragment
import com.syrino.android.views.fragments.PostFragment
import com.syrino.android.views.fragments.SearchLocationFragment
import com.syrino.android.views.fragments.SearchAllFragment
import com.syrino.android.views.fragments.WebUiFragment
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.fragments.onboarding.signin.SignInEmailFragment
import com.syrino.android.views.fragments.profile.ProfileEditFragment
import com.syrino.android.views.fragments.profile.ProfileFragment
import com.syrino.android.views.fragments.settings.SettingsAccountFragment
import com.syrino.android.views.fragments.settings.SettingsCancelFragment
import com.syrino.android.views.fragments.settings.SettingsPurchasesFragment
import com.syrino.android.views.fragments.settings.StrictPrivacyPopup
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.ui.BadgeView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Issue 17: the screens' texts read against what is drawn behind them, and show where the user looks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadableScreensTest
{
    // Set by bootSignedIn or by a test directly; the @After stops it unconditionally, so each test
    // must start it or teardown throws on the uninitialised lateinit.
    private lateinit var stub: BackendStub

    /** A popup left open would be closed by the next test's start, after its activity is gone. */
    @After
    fun stopStandIn()
    {
        closePopups()
        ShellHarness.awaitCalls()
        stub.stop()
    }

    private fun string(res: Int): String = MBApplication.getContext().getString(res)

    // The activity window comes first and showing dialogs follow in ShadowDialog's order; a dialog
    // without a window is dropped by mapNotNull.
    private fun roots(): List<View> =
        listOf(MBApplication.getMainActivity().window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    // Pre-order and depth-first: a view that is not VISIBLE prunes its whole subtree, so a child
    // of a GONE or INVISIBLE parent is never matched, and the first match in child order wins.
    private fun find(root: View, match: (View) -> Boolean): View?
    {
        if (root.visibility != View.VISIBLE) return null
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /** The topmost window's view that matches, once the app shows one. */
    private fun shown(match: (View) -> Boolean): View
    {
        var view: View? = null
        // Each pass searches the roots in reverse, so the latest dialog wins over the activity; a
        // failed wait reports the harness's description of the screen.
        assertTrue(ShellHarness.describeScreen(), ShellHarness.runUntil { roots().reversed().firstNotNullOfOrNull { find(it, match) }.also { view = it } != null })
        return view!!
    }

    // Matches the whole text exactly, not a substring; an EditText also matches once its content
    // equals the text, which the typed-text checks rely on.
    private fun text(text: String) = shown { it is TextView && it.text.toString() == text } as TextView

    /** The colour drawn behind a text: its window's pixel at the view's top-left corner, above the glyphs. */
    private fun behind(view: View): Int
    {
        // Draws the whole window into a bitmap of its own size, so bitmap coordinates equal window
        // coordinates; the root must have a nonzero size or createBitmap throws.
        val root = view.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        return bitmap.getPixel(at[0] + 1, at[1] + 1)
    }

    /** A touch lands on the view, or on the nearest view holding it that takes touches. */
    private fun tap(view: View): Boolean = if (view.hasOnClickListeners()) view.performClick() else tap(view.parent as View)

    // Each pass sends one back press while the full-screen container dialog shows; the wait's
    // result is not asserted, so a popup that stays open does not fail here.
    private fun closePopups() = ShellHarness.runUntil {
        if (FullScreenContainerDialog.isShowing()) FragmentNavigator.handleBackPressed()
        !FullScreenContainerDialog.isShowing()
    }

    // calculateContrast gives the WCAG ratio from 1 to 21 (black on white is 21) and throws if the
    // sampled background is not fully opaque.
    private fun assertReadable(view: TextView) =
        assertTrue("'${view.text}' is hard to read", ColorUtils.calculateContrast(view.currentTextColor, behind(view)) >= 3.0)

    /** Boots as Ada; her session's token. */
    private fun bootSignedIn(): String
    {
        stub = BackendStub.start()
        val token = ShellHarness.storeSignIn("ada@example.com", "lathe123")
        ShellHarness.launch()
        assertTrue(ShellHarness.runUntil { App.isNormalState && FragmentNavigator.getCurrentFragment() is MainFeedFragment })
        return token
    }

    @Test
    fun feedCardsAreWhiteWithDarkTextAndRootCommentsPageAsComments()
    {
        val token = bootSignedIn()
        val body = text("A sharp chisel is a safe chisel.")
        assertEquals(Color.WHITE, behind(body))
        assertReadable(body)
        assertReadable(text("Posted Sat, Dec 6"))
        // The next card's title lies below the screen's edge until the feed scrolls.
        FragmentNavigator.getCurrentFragment().requireView().findViewById<RecyclerView>(R.id.recyclerview).scrollBy(0, body.rootView.height / 2)
        assertReadable(text("Finishing oils compared"))

        // Twenty-one comments are added through the API as the signed-in member before the post
        // opens, so the post loads with them already present.
        repeat(21) { ShellHarness.call("POST", "posts/101/comments", """{"text":"Noted $it"}""", token) }
        ContentController.selectPostId(101).go()
        text("Noted 0")
        val comments = shown { it is androidx.recyclerview.widget.RecyclerView } as androidx.recyclerview.widget.RecyclerView
        comments.scrollToPosition(comments.adapter!!.itemCount - 1)
        text(MBApplication.getContext().resources.getQuantityString(R.plurals.view_more_root_comments_template, 2, 2))
    }

    @Test
    fun pollCardsAreReadableOnTheirColourInTheFeedAndTheSavedList()
    {
        val token = bootSignedIn()
        // The percentage poll lies on the feed's second page.
        val feed = FragmentNavigator.getCurrentFragment() as MainFeedFragment
        feed.fetchFeed()
        val recycler = feed.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        // Each pass scrolls a quarter of the list's height and looks for the "50%" text only
        // inside the list, until it is bound.
        assertTrue(ShellHarness.runUntil { recycler.scrollBy(0, recycler.height / 4); find(recycler) { it is TextView && it.text.toString() == "50%" } != null })
        val at = IntArray(2).also { text("50%").getLocationInWindow(it) }
        // Scrolls by the text's window y minus half the list's height, e.g. y 1500 with a
        // 1000-pixel list scrolls 1000, bringing the text near the middle.
        recycler.scrollBy(0, at[1] - recycler.height / 2)
        assertReadable(text("50%"))

        // Saving post 109 through the API beforehand makes the saved list contain that post when
        // the popup opens.
        ShellHarness.call("POST", "posts/109/save", "", token)
        PinnedItemsFragment.createForSavedPosts().show()
        assertReadable(text("Ben Ortiz"))
        assertReadable(text("Woodworking Circle"))
    }

    @Test
    fun titleBarsProfilesAndTypedTextAreReadable()
    {
        bootSignedIn()
        PinnedItemsFragment.createForSavedPosts().show()
        assertReadable(text("Saved posts"))
        // Each popup is closed before the next screen so later lookups do not match text left in
        // an older window.
        closePopups()
        FragmentNavigator.showFragment(ProfileFragment.createForUser(2))
        assertReadable(text("Ben Ortiz"))
        assertReadable(text(string(R.string.location)))
        closePopups()

        SearchAllFragment.newInstance(SpaceInfo.createFromCurrentNetwork()).show()
        (shown { it is EditText } as EditText).setText("chisel")
        // The lookup finds the EditText itself, as its text now equals the typed string, so the
        // typed text's own colour is tested.
        assertReadable(text("chisel"))
        closePopups()
        PostFragment.create().show()
        (shown { it is EditText } as EditText).setText("Sharp edges")
        assertReadable(text("Sharp edges"))
        closePopups()

        // Ada has no location: the add control is an icon alone, and it opens the location search.
        FragmentNavigator.showFragment(ProfileEditFragment.create())
        val add = shown { it is BadgeView && it.badgeModel.leftIconResId == R.drawable.add_16 }
        assertTrue(add.width > 0 && add.height > 0)
        tap(add)
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is SearchLocationFragment })
    }

    @Test
    fun onboardingTextIsReadableOnItsDarkBackground()
    {
        stub = BackendStub.start()
        ShellHarness.launch()
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is SignInEmailFragment })
        (shown { it is EditText } as EditText).setText("ada@example.com")
        assertReadable(text("ada@example.com"))
        assertReadable(text(string(R.string.sign_in)))
        StrictPrivacyPopup.create(StrictPrivacyPopup.Type.ONBOARDING).show()
        assertReadable(shown { it.id == R.id.checkbox_text } as TextView)
    }

    @Test
    fun settingsTextsToastsAndWebAlertsShowReadably()
    {
        bootSignedIn()
        stub.grantPurchase(1, 1)
        FragmentNavigator.showFragment(SettingsPurchasesFragment())
        assertReadable(text(string(R.string.active_subscriptions)))
        var purchase: PurchasedBundleData? = null
        // The error callback does nothing, so a failed fetch only shows as the wait below timing
        // out.
        NetworkPresenter.getPurchasedBundle(FragmentNavigator.getCurrentFragment(), 1, MNConsumer { purchase = it }, MNConsumer { })
        assertTrue(ShellHarness.runUntil { purchase != null })
        FragmentNavigator.showFragment(SettingsCancelFragment.create(purchase!!)!!)
        assertReadable(shown { it is TextView && it.text.startsWith("You keep") } as TextView)
        closePopups()

        // The account row shows the address whole; a change's toast shows over the popup.
        SettingsAccountFragment().show()
        val row = text(string(R.string.change_email) + "\nada@example.com")
        // The row must wrap into exactly two lines, and the second line (index 1) must have no
        // ellipsised characters, i.e. the address is not cut.
        assertEquals(2, row.lineCount)
        assertEquals(0, row.layout.getEllipsisCount(1))
        tap(row)
        // Tapping the row opens a dialog; ShadowDialog's latest dialog is taken as it, and its
        // field and OK button are searched there only.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        (find(dialog) { it is EditText } as EditText).setText("ada@marsh.example")
        find(dialog) { it is android.widget.Button && it.text.toString().equals(string(R.string.okay), true) }!!.performClick()
        val toast = text(string(R.string.email_updated_successfully))
        // The toast's text must sit in the full-screen container dialog's window, not the
        // activity's.
        assertTrue(toast.rootView === FullScreenContainerDialog.getInstance()!!.dialog!!.window!!.decorView)
        closePopups()

        WebUiNavigator.inNetwork().settings().show()
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is WebUiFragment })
        val page = FragmentNavigator.getCurrentFragment() as WebUiFragment
        // The page's JavaScript bridge is the object registered on the WebView under "MBAndroid",
        // read back from Robolectric's shadow.
        val bridge = shadowOf(find(page.view!!) { it is android.webkit.WebView } as android.webkit.WebView).getJavascriptInterface("MBAndroid")
        bridge.javaClass.getMethod("handleAlert", String::class.java).invoke(bridge, "<p>Heads <b>up</b></p>")
        val title = text("Heads up").text as Spanned
        // The title shows the markup's text without tags and keeps exactly one StyleSpan over its
        // whole length, matching the single <b> element.
        assertEquals(1, title.getSpans(0, title.length, StyleSpan::class.java).size)
    }
}
