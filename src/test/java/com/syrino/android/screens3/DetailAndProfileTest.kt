package com.syrino.android.screens3

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.constants.SpaceType
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.User
import com.syrino.android.presenters.App
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.shell.ShellHarness
import com.syrino.android.shell.ShellHarness.event
import com.syrino.android.shell.ShellHarness.fetch
import com.syrino.android.stubs.server.BackendStub
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.GeneralMembersListFragment
import com.syrino.android.views.fragments.MainFeedFragment
import com.syrino.android.views.fragments.MessageFragment
import com.syrino.android.views.fragments.about.AboutSpaceFragment
import com.syrino.android.views.fragments.about.AboutTopicFragment
import com.syrino.android.views.fragments.content.PostDetailFragment
import com.syrino.android.views.fragments.content.TableOfContentsFragment
import com.syrino.android.views.fragments.events.EventDeletePopup
import com.syrino.android.views.fragments.lists.content.EventsFragment
import com.syrino.android.views.fragments.lists.members.RsvpMembersFragment
import com.syrino.android.views.fragments.profile.PersonalLinksEditFragment
import com.syrino.android.views.fragments.profile.ProfileEditFragment
import com.syrino.android.views.fragments.profile.ProfileFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.ui.SpinnerView
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Post detail, courses, spaces, events and profiles as their users take them (issue 19). */
@RunWith(RobolectricTestRunner::class)
class DetailAndProfileTest
{
    // Set by boot and stopped after each test; some tests also stop it partway so the app's later
    // requests find no server.
    private lateinit var stub: BackendStub
    // The stored session's token from boot, used only by seed lambdas to change server state as
    // the signed-in member.
    private var token = ""

    @After
    fun stopStandIn()
    {
        // A popup left open would take in the next test's popups, in an activity no longer shown.
        FullScreenContainerDialog.forceDismissIfShowing()
        ShellHarness.awaitCalls()
        stub.stop()
    }

    // The stub starts before the sign-in, and seed runs after the token exists but before launch,
    // so the app loads the changed state. With a link, the wait needs only the normal state, since
    // a link opens a screen other than the feed.
    private fun boot(email: String = "ada@example.com", password: String = "lathe123", link: String? = null, seed: () -> Unit = {})
    {
        stub = BackendStub.start()
        token = ShellHarness.storeSignIn(email, password)
        seed()
        ShellHarness.launch(link)
        assertTrue(ShellHarness.runUntil { App.isNormalState && (link != null || FragmentNavigator.getCurrentFragment() is MainFeedFragment) })
    }

    private fun string(res: Int) = MBApplication.getContext().getString(res)

    // Walks the tree depth-first, parent before children. A view that is not VISIBLE is skipped
    // with its whole subtree, so text under a GONE or INVISIBLE parent never counts as shown.
    private fun views(view: View): Sequence<View> = sequence {
        if (view.visibility != View.VISIBLE) return@sequence
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    // Takes the activity window first, then each shown dialog's window, dropping dialogs without
    // one. It is rebuilt on every call, so each poll sees views added since the last one.
    private fun allViews() = (listOf(MBApplication.getMainActivity().window.decorView) + ShadowDialog.getShownDialogs().mapNotNull { it.window?.decorView })
        .asSequence().flatMap { views(it) }

    // Null for any view that is not a TextView, which makes the contains and equality checks below
    // false for it.
    private fun text(view: View) = (view as? TextView)?.text?.toString()

    // Matches substrings, so a name would also match a longer text that contains it; the Boolean
    // comes from runUntil, and callers assert it.
    private fun shows(text: String) = ShellHarness.runUntil { allViews().any { text(it)?.contains(text) == true } }

    // True once no visible text contains the string, so a view removed later still passes once it
    // is gone.
    private fun showsNot(text: String) = ShellHarness.runUntil { allViews().none { text(it)?.contains(text) == true } }

    /** A touch lands on the view, or on the nearest view holding it that takes touches. */
    private fun touch(view: View): Boolean = if (view.hasOnClickListeners() || view.parent !is View) view.performClick() else touch(view.parent as View)

    private fun tap(text: String)
    {
        // Unlike shows, tap needs the whole text to match exactly. The failure message carries the
        // screen description so a miss shows what was there instead.
        assertTrue("'$text' not shown: " + ShellHarness.describeScreen(), ShellHarness.runUntil { allViews().any { text(it) == text } })
        // Buttons drop a second tap within half a second of the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // Looked up again after the idle, since views may have changed during the 600 ms; first
        // takes the earliest match in walk order, so the main window wins over dialogs.
        touch(allViews().first { text(it) == text })
    }

    // isInstance also accepts subclasses of the given screen.
    private fun on(screen: Class<*>) = ShellHarness.runUntil { screen.isInstance(FragmentNavigator.getCurrentFragment()) }

    // The success consumer comes from fetch as it, and the error consumer does nothing.
    private fun space(id: Long) = fetch<SpaceInfo> { SpaceInfo.fetchFromSpaceId(FragmentNavigator.getCurrentFragment(), id, it, MNConsumer { }) }

    //region Post detail
    @Test
    fun anEventAnsweredGoingShowsSoOnTheFeedCard()
    {
        // A card's model takes the network's theme when none is given.
        boot { ShellHarness.call("POST", "events/106/rsvps", """{"response":"yes"}""", token) }
        // The feed scrolls down to the event's card.
        assertTrue(ShellHarness.runUntil {
            // Each poll scrolls every visible RecyclerView 100 px down until the event's card is
            // drawn. The list is copied with toList first, so scrolling does not change the views
            // while the walk is running.
            allViews().filterIsInstance<RecyclerView>().toList().forEach { it.scrollBy(0, 100) }
            allViews().any { text(it) == "Open workshop night" }
        })
        // Passes once the going text shows anywhere on screen, not only on that card.
        assertTrue(shows(string(R.string.you_are_going_bang)))
    }

    @Test
    fun typingAnAtSignListsTheMembersToMention()
    {
        boot()
        ContentController.selectPostId(101).go()
        assertTrue(on(PostDetailFragment::class.java))
        // last takes the input field latest in walk order, which is a dialog's if one is shown.
        val edit = allViews().last { it.id == R.id.input_edit } as EditText
        edit.requestFocus()
        edit.setText("@Be")
        // The cursor is placed after all three characters, as typing would leave it.
        edit.setSelection(3)
        // Waits until the mentions list has bound at least one row; a missing list counts as zero
        // rows.
        assertTrue(ShellHarness.runUntil { (allViews().firstOrNull { it.id == R.id.mentions_recycler } as? RecyclerView)?.childCount ?: 0 > 0 })
        assertTrue(shows("Ben Ortiz"))
    }

    @Test
    fun aCommentWhoseMentionsCantBeCheckedCanBePostedAgain()
    {
        boot()
        ContentController.selectPostId(101).go()
        assertTrue(on(PostDetailFragment::class.java))
        val edit = allViews().last { it.id == R.id.input_edit } as EditText
        edit.requestFocus()
        edit.setText("Nice edge")
        // The server can't be reached: each Post is answered by the connection error.
        ShellHarness.awaitCalls()
        // With the stub stopped, the Post taps below get no answer from the server.
        stub.stop()
        // A lambda, so each poll counts again. Two error views at once prove that the second tap
        // still posted and that the first error stayed shown.
        val errors = { allViews().count { text(it) == string(R.string.error_connection) } }
        tap(string(R.string.post))
        assertTrue(ShellHarness.runUntil { errors() == 1 })
        tap(string(R.string.post))
        assertTrue(ShellHarness.runUntil { errors() == 2 })
    }

    @Test
    fun aLinkToAReplyOpensItsThread()
    {
        // The link names a post and a reply, and the reply's text is expected on its detail
        // screen.
        boot(link = "https://syrino.example/spaces/1/posts/101/comments/402")
        assertTrue(on(PostDetailFragment::class.java))
        assertTrue(shows("@Ada which compound?"))
        // The scroll to the reply runs after the comments load.
        ShellHarness.runUntil(1_000) { false }
    }

    @Test
    fun aLinkToANotificationsMembersListsThem()
    {
        boot(link = "https://syrino.example/spaces/1/notifications/602/members")
        assertTrue(on(GeneralMembersListFragment::class.java))
        assertTrue(shows("Cyd"))
    }
    //endregion

    //region Courses and spaces
    @Test
    fun aSectionsArrowFoldsAndUnfoldsItsLessons()
    {
        boot()
        // Space 3 is opened on its table-of-contents screen.
        ContentController.selectSpaceId(3).withTableOfContentsOverride(true).go()
        assertTrue(on(TableOfContentsFragment::class.java))
        assertTrue(shows("Lesson 1: Ohm's law"))
        // The contents held show at once, then again when the fresh ones come (the spinner goes).
        assertTrue(ShellHarness.runUntil { allViews().none { it is SpinnerView } })
        // The first right-hand icon with a click listener; it is looked up again before each
        // click, since the list may have changed.
        val arrow = { allViews().first { it.id == R.id.menu_item_right_icon && it.hasOnClickListeners() } }
        arrow().performClick()
        assertTrue(showsNot("Lesson 1: Ohm's law"))
        arrow().performClick()
        assertTrue(shows("Lesson 1: Ohm's law"))
    }

    @Test
    fun aCourseWhoseContentsCantBeFetchedDropsItsSpinner()
    {
        boot()
        // Fetched while the stub still runs. The stub then stops, so only the contents screen's
        // own load fails, and the spinner must still go.
        val course = space(3)
        ShellHarness.awaitCalls()
        stub.stop()
        // createForSpace returns a nullable fragment, and !! fails the test on null.
        FragmentNavigator.showFragment(TableOfContentsFragment.createForSpace(course)!!)
        assertTrue(on(TableOfContentsFragment::class.java))
        assertTrue(ShellHarness.runUntil { allViews().none { it is SpinnerView } })
    }

    @Test
    fun startingACourseMakesTheMemberOneOfIt()
    {
        // Ben accepted the terms on an earlier run.
        boot("ben@example.com", "solder42") { ShellHarness.call("PUT", "me", """{"changes":{"accepted_privacy_policy":true}}""", token) }
        val course = space(3)
        FragmentNavigator.showFragment(AboutSpaceFragment.create(course))
        // Checked before the tap, so the membership that follows can only come from starting the
        // course.
        assertFalse(User.current().isMemberOf(3, SpaceType.COURSE))
        // The label is built from the same template and the course's type name, so it matches the
        // button whatever the type is called.
        tap(MBApplication.getContext().getString(R.string.start_group_template, course.typeName))
        assertTrue(ShellHarness.runUntil { User.current().isMemberOf(3, SpaceType.COURSE) })
    }

    @Test
    fun aTopicIsFollowedAndUnfollowedFromItsAboutScreen()
    {
        boot()
        FragmentNavigator.showFragment(AboutTopicFragment.create(space(5)))
        tap(string(R.string.follow))
        assertTrue(ShellHarness.runUntil { stub.record("members", 1).getAsJsonArray("followed_topic_ids")?.any { it.asLong == 5L } == true })
        tap(string(R.string.following))
        // Here a missing array fails the check too, since none runs only when the array exists.
        assertTrue(ShellHarness.runUntil { stub.record("members", 1).getAsJsonArray("followed_topic_ids")?.none { it.asLong == 5L } == true })
        assertTrue(shows(string(R.string.follow)))
    }
    //endregion

    //region Profiles
    @Test
    fun aMemberIsFollowedUnfollowedAndFollowedAgain()
    {
        boot()
        ProfileFragment.createForUser(3).show()
        // The server and the app's member agree on each answer.
        val follows = { stub.record("members", 1).getAsJsonArray("followed_member_ids").any { it.asLong == 3L } && User.current().hasFollowedMember(3) }
        // These read the array without a null check, so a missing array fails the test at once.
        val followsNot = { stub.record("members", 1).getAsJsonArray("followed_member_ids").none { it.asLong == 3L } && !User.current().hasFollowedMember(3) }
        tap(string(R.string.follow))
        assertTrue(ShellHarness.runUntil { follows() })
        tap(string(R.string.following))
        assertTrue(ShellHarness.runUntil { followsNot() })
        tap(string(R.string.follow))
        assertTrue(ShellHarness.runUntil { follows() })
    }

    @Test
    fun sayingHelloOpensTheChatOverTheProfileAndBackReturnsToIt()
    {
        boot()
        ProfileFragment.createForUser(3).show()
        tap(string(R.string.say_hello))
        // The chat opens in the full-screen container dialog, not as the current fragment, so the
        // dialog's top fragment is checked.
        assertTrue(ShellHarness.runUntil { FullScreenContainerDialog.getInstance()?.getTopFragment() is MessageFragment })
        // One back press closes the chat and shows the profile again.
        FragmentNavigator.handleBackPressed()
        assertTrue(on(ProfileFragment::class.java))
    }

    @Test
    fun theLinksGroupOpensTheLinksEditorAndSaveKeepsThem()
    {
        boot()
        ProfileEditFragment.create().show()
        tap(string(R.string.personal_links))
        assertTrue(on(PersonalLinksEditFragment::class.java))
        (allViews().last { it is EditText } as EditText).setText("https://ada.example")
        tap(string(R.string.done))
        assertTrue(on(ProfileEditFragment::class.java))
        assertTrue(shows("https://ada.example"))
        tap(string(R.string.save))
        assertTrue(ShellHarness.runUntil { stub.record("members", 1).getAsJsonArray("personal_links")?.any { it.asString == "https://ada.example" } == true })
    }
    //endregion

    //region Events
    @Test
    fun theOtherRsvpTabsFollowTheNextInstance()
    {
        boot()
        // The shared event from ShellHarness.event, shown on its RSVP list.
        FragmentNavigator.showFragment(RsvpMembersFragment.create(event()))
        assertTrue(shows("Ben Ortiz"))
        // The Maybe tab lists the first instance (no one), then the Going tab steps to the next.
        tap(string(R.string.rsvp_maybe))
        assertTrue(shows(string(R.string.rsvp_maybe_empty)))
        tap(string(R.string.rsvp_going))
        assertTrue(shows("Ben Ortiz"))
        val next = { allViews().first { it.id == R.id.link_right_icon && it.hasOnClickListeners() } }
        // runCatching turns the exception from first into a retry, until the arrow appears.
        assertTrue(ShellHarness.runUntil { runCatching { next() }.isSuccess })
        next().performClick()
        // After the step to the next instance, the member going to the first one is no longer
        // listed.
        assertTrue(showsNot("Ben Ortiz"))
        // The last instance has no next one: its arrow goes.
        val list = (FragmentNavigator.getCurrentFragment() as RsvpMembersFragment).getCurrentChildFragment()!!.requireView()
        // Searches only the current tab's view, so an arrow in another tab does not count.
        assertTrue(ShellHarness.runUntil { views(list).none { it.id == R.id.link_right_icon } })
        tap(string(R.string.rsvp_maybe))
        // On the last instance the Maybe tab now lists a member, which shows the tabs moved along.
        assertTrue(shows("Ada Marsh"))
    }

    @Test
    fun deletingAllInstancesClosesThePopupsAndTheListDropsTheEvent()
    {
        boot()
        FragmentNavigator.showFragment(EventsFragment.create())
        assertTrue(shows("Open workshop night"))
        EventDeletePopup.create(event()).show()
        tap(string(R.string.continue_text))
        tap(string(R.string.delete))
        // Passes only once no full-screen popup is left showing.
        assertTrue(ShellHarness.runUntil { !FullScreenContainerDialog.isShowing() })
        assertTrue(on(EventsFragment::class.java))
        assertTrue(showsNot("Open workshop night"))
    }
    //endregion
}
