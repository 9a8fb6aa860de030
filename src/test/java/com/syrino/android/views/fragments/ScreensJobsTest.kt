/*
 * Drives the app end to end under Robolectric against a BackendStub, touching only what a user
 * could. Tests boot either with a stored sign-in, waiting for the normal state and main feed, or
 * signed out onto the email step; they then type into the last EditText, touch the last view with
 * a given text or id, and wait with runUntil for a screen or a text. Backend effects are checked
 * in the stub's stored records. GalleryProvider answers content-type queries for gallery picks and
 * serves no data.
 */
package com.syrino.android.views.fragments

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.presenters.App
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.shell.ShellHarness
import com.syrino.android.stubs.server.BackendStub
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.content.PostDetailFragment
import com.syrino.android.views.fragments.content.TableOfContentsFragment
import com.syrino.android.views.fragments.onboarding.signin.ForgotPasswordFragment
import com.syrino.android.views.fragments.onboarding.signin.SignInEmailFragment
import com.syrino.android.views.fragments.onboarding.signin.SignInPasswordFragment
import com.syrino.android.views.fragments.profile.UserFragment
import com.syrino.android.views.fragments.settings.StrictPrivacyPopup
import com.syrino.android.views.navigation.FragmentNavigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The onboarding, feed and content screens' jobs (B, C, E3), from the start as users start it. */
@RunWith(RobolectricTestRunner::class)
class ScreensJobsTest
{
    // A test that fails before starting the stub leaves it uninitialised, which the @After checks
    // for.
    private lateinit var stub: BackendStub

    @After
    fun stopStandIn()
    {
        ShellHarness.awaitCalls()
        if (::stub.isInitialized) stub.stop()
    }

    //region Helpers: the screen as its user sees and touches it
    private fun string(res: Int): String = MBApplication.getMainActivity().getString(res)

    // Every dialog ShadowDialog lists as shown is included, with no isShowing check; the activity
    // window is first.
    private fun roots(): List<View> =
        listOf(MBApplication.getMainActivity().window.decorView) + ShadowDialog.getShownDialogs().mapNotNull { it.window?.decorView }

    // A lazy pre-order walk: a view that is not VISIBLE yields neither itself nor its subtree, and
    // the default start is the activity's window.
    private fun views(view: View = roots()[0]): Sequence<View> = sequence {
        if (view.visibility != View.VISIBLE) return@sequence
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    // Windows in order, activity first, so last() picks from the latest dialog when one is open.
    private fun allViews() = roots().asSequence().flatMap { views(it) }

    // A substring match, so part of a longer text counts; the wait returns false rather than
    // failing when the text never shows.
    private fun shows(text: String) = ShellHarness.runUntil { allViews().any { it is TextView && it.text.toString().contains(text) } }

    // Types into the last visible EditText, which is in the latest dialog when one is open, else
    // the last in the activity.
    private fun type(text: String) = allViews().filterIsInstance<EditText>().last().setText(text)

    /** A touch lands on the view, or on the nearest clickable view holding it. */
    private fun touch(view: View): Boolean = if (view.isClickable || view.parent !is View) view.performClick() else touch(view.parent as View)

    // The text must match exactly; the touch then climbs from the last matching view to its
    // nearest clickable ancestor, or the topmost one with no View parent.
    private fun tap(text: String) = touch(allViews().last { it is TextView && it.text.toString() == text })

    private fun tapId(id: Int) = touch(allViews().last { it.id == id })

    private fun on(screen: Class<*>) = ShellHarness.runUntil { screen.isInstance(FragmentNavigator.getCurrentFragment()) }

    private fun bootSignedIn(email: String = "ada@example.com", password: String = "lathe123")
    {
        stub = BackendStub.start()
        ShellHarness.storeSignIn(email, password)
        ShellHarness.launch()
        // The && short-circuits: the feed is only awaited after the normal state is reached.
        assertTrue(ShellHarness.runUntil { App.isNormalState } && on(MainFeedFragment::class.java))
    }

    private fun bootToSignIn()
    {
        stub = BackendStub.start()
        ShellHarness.launch()
        assertTrue(on(SignInEmailFragment::class.java))
    }
    //endregion

    //region B1, B2: sign in, password reset
    @Test
    fun memberSignsInWithEmailAndPasswordIntoTheMainFeed()
    {
        bootToSignIn()
        type("ada@example.com")
        tap(string(R.string.next))
        assertTrue(on(SignInPasswordFragment::class.java))
        type("lathe123")
        tap(string(R.string.next))
        assertTrue(on(MainFeedFragment::class.java))
        assertEquals(100, App.currentState)
    }

    @Test
    fun malformedEmailShowsItsErrorAndStaysOnTheStep()
    {
        bootToSignIn()
        type("ada-at-example")
        tap(string(R.string.next))
        assertTrue(shows(string(R.string.error_email_invalid)))
        assertTrue(FragmentNavigator.getCurrentFragment() is SignInEmailFragment)
    }

    @Test
    fun pendingInviteShowsTheInviteError()
    {
        bootToSignIn()
        type("cyd@example.com")
        tap(string(R.string.next))
        assertTrue(shows(string(R.string.error_invite_pending_template)))
    }

    @Test
    fun forgotPasswordSendsTheResetEmail()
    {
        bootToSignIn()
        type("ada@example.com")
        tap(string(R.string.next))
        assertTrue(on(SignInPasswordFragment::class.java))
        tap(string(R.string.forgot_password))
        assertTrue(on(ForgotPasswordFragment::class.java))
        tap(string(R.string.next))
        assertTrue(shows(string(R.string.reset_email_sent)))
    }
    //endregion

    //region B3: terms
    @Test
    fun acceptingTheTermsInSessionIsSavedToTheAccount()
    {
        bootSignedIn()
        StrictPrivacyPopup.create(StrictPrivacyPopup.Type.SESSION).show()
        assertTrue(shows(string(R.string.agree_and_continue)))
        // Touches the last CompoundButton across all windows, taken as the popup's checkbox,
        // before agreeing.
        touch(allViews().filterIsInstance<android.widget.CompoundButton>().last())
        tap(string(R.string.agree_and_continue))
        // Ada hosts, so she accepts the host terms too (her member terms were accepted at sign-up).
        assertTrue(ShellHarness.runUntil { stub.record("members", 1).get("accepted_host_privacy_policy")?.asBoolean == true })
        assertTrue(ShellHarness.runUntil { !FullScreenContainerDialog.isShowing() })
    }
    //endregion

    //region C1, C3, C5, C8: feeds, a card's more menu, saved posts
    @Test
    fun mainFeedShowsTheMembersCards()
    {
        bootSignedIn()
        val feed = FragmentNavigator.getCurrentFragment() as MainFeedFragment
        // Waits until the feed holds exactly ten items, not just some.
        assertTrue(ShellHarness.runUntil { feed.feeds.size() == 10 })
        assertTrue(shows("A sharp chisel is a safe chisel."))
    }

    @Test
    fun cardSavedFromItsMoreMenuIsListedInSavedPosts()
    {
        bootSignedIn()
        val feed = FragmentNavigator.getCurrentFragment() as MainFeedFragment
        assertTrue(ShellHarness.runUntil { feed.feeds.size() > 0 })
        // A card is built from the loaded feed item with that title and its more menu opened
        // directly, rather than by finding its button on screen.
        val card = PostCard.create(feed.feeds.getFeeds().first { it.postTitle == "Finishing oils compared" }, feed)
        feed.onMoreButtonClicked(card)
        // The menu item's label is the save template filled with the card's type name, so it must
        // be tapped by that exact text.
        tap(MBApplication.getMainActivity().getString(R.string.save_post_template, card.postTypeFriendly))
        // The save must reach member 1's record: its saved_post_ids array must contain 102; a
        // missing array counts as not yet saved.
        assertTrue(ShellHarness.runUntil { stub.record("members", 1).getAsJsonArray("saved_post_ids")?.any { it.asLong == 102L } == true })
        PinnedItemsFragment.createForSavedPosts().show()
        assertTrue(shows("Finishing oils compared"))
    }

    @Test
    fun memberActivityShowsTheirPosts()
    {
        bootSignedIn()
        var member: com.syrino.android.models.json.data.MemberData? = null
        // Member 2 is fetched through NetworkPresenter; the error callback does nothing, so a
        // failure shows only as the wait timing out.
        NetworkPresenter.getMember(FragmentNavigator.getCurrentFragment(), 2, { member = it }, {})
        assertTrue(ShellHarness.runUntil { member != null })
        UserFragment.createForMember(member!!).show()
        assertTrue(shows("Favourite joint?"))
    }
    //endregion

    //region C6, C7: post detail, course
    @Test
    fun commentWithMentionIsPostedAndShown()
    {
        bootSignedIn()
        ContentController.selectPostId(101).go()
        assertTrue(on(PostDetailFragment::class.java))
        assertTrue(shows("Strop after every session."))
        // The comment is typed into the last view with the input_edit id, with a mention at its
        // start.
        allViews().last { it.id == R.id.input_edit }.let { (it as EditText).setText("@Ben Bauer thanks, stropping now") }
        tapId(R.id.post_button)
        assertTrue(shows("stropping now"))
    }

    @Test
    fun courseTableOfContentsOpensALesson()
    {
        bootSignedIn()
        // Opening space 3 with the table-of-contents override must land on the table of contents,
        // whose lesson row then opens the post.
        ContentController.selectSpaceId(3).withTableOfContentsOverride(true).go()
        assertTrue(on(TableOfContentsFragment::class.java))
        assertTrue(shows("Lesson 1: Ohm's law"))
        tap("Lesson 1: Ohm's law")
        assertTrue(on(PostDetailFragment::class.java))
    }
    //endregion

    //region E3: avatar
    @Test
    fun avatarPickedFromTheGalleryIsSaved()
    {
        bootSignedIn()
        // The avatar URL before the pick, possibly null, to compare with once the upload is saved.
        val before = stub.record("members", 1).get("avatar_url")?.asString
        CameraFragment.createForSession(true).show()
        assertTrue(ShellHarness.runUntil { allViews().any { it.id == R.id.picker_button } })
        tapId(R.id.picker_button)
        ShellHarness.pickGalleryPhoto("avatar.png")
        assertTrue(shows(string(R.string.okay)))
        tap(string(R.string.okay))
        // Waits until member 1's avatar_url differs from its value before the pick.
        assertTrue(ShellHarness.runUntil { stub.record("members", 1).get("avatar_url")?.asString != before })
        assertNotEquals(before, stub.record("members", 1).get("avatar_url")?.asString)
    }
    //endregion
}

/** The gallery's side of a pick: the type of a photo's content URI. */
class GalleryProvider : ContentProvider()
{
    override fun onCreate() = true

    /**
     * Every URI is typed image/png, whatever it names.
     */
    override fun getType(uri: Uri) = "image/png"

    /**
     * No query returns a cursor, and insert, delete and update change nothing, returning null or
     * zero.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
