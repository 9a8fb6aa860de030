package com.syrino.android.content

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.cards.EventCard
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.models.global.AppModel
import com.syrino.android.models.json.data.EventInstanceData
import com.syrino.android.presenters.App
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.providers.PostProviderContext
import com.syrino.android.shell.ShellHarness
import com.syrino.android.stubs.server.BackendStub
import com.syrino.android.views.adapters.MNAdapter
import com.syrino.android.views.adapters.feed.AdvertisementAdapter
import com.syrino.android.views.adapters.feed.DiscoveryAdapter
import com.syrino.android.views.adapters.feed.FeedAdapter
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.MainFeedFragment
import com.syrino.android.views.fragments.PinnedItemsFragment
import com.syrino.android.views.fragments.about.AboutSpaceFragment
import com.syrino.android.views.fragments.lists.content.EventsFragment
import com.syrino.android.views.fragments.lists.members.RsvpMembersFragment
import com.syrino.android.views.fragments.onboarding.Onboarding
import com.syrino.android.views.fragments.profile.ProfileFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.utils.DialogUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs that show what the backend stand-in seeds and answers: feed paging and prompt rows, spaces, courses, events, profiles. */
@RunWith(RobolectricTestRunner::class)
class StandInContentTest
{
    // Set only in bootSignedIn; teardown would throw UninitializedPropertyAccessException in a
    // test that never booted.
    private lateinit var stub: BackendStub

    @After
    fun stopStandIn()
    {
        ShellHarness.awaitCalls()
        stub.stop()
    }

    /** Boots signed in, after the member agreed to the terms (and did [before]) on another device. */
    private fun bootSignedIn(email: String = "ada@example.com", password: String = "lathe123", before: (String) -> Unit = { })
    {
        // A sign-in flow that an earlier test left open is static state (a new process starts without one): end it.
        Onboarding::class.java.getDeclaredField("currentFlow").apply { isAccessible = true }.setInt(null, 0)
        // Each boot starts a new stub.
        stub = BackendStub.start()
        val token = ShellHarness.storeSignIn(email, password)
        // Done through the API before launch with the token from the stored sign-in, so the app
        // starts with the policy already accepted.
        ShellHarness.call("PUT", "me", """{"changes":{"accepted_privacy_policy":true}}""", token)
        // Receives the token, so seeding done on the member's behalf authenticates as that member.
        before(token)
        ShellHarness.launch()
        assertTrue(ShellHarness.runUntil { App.isNormalState && FragmentNavigator.getCurrentFragmentNonDialog() is MainFeedFragment })
    }

    // Read on each access; the cast throws if the top non-dialog fragment is not the main feed.
    private val feedScreen get() = FragmentNavigator.getCurrentFragmentNonDialog() as MainFeedFragment
    // Taken from the shared AppModel feed, not from any fragment's adapter.
    private val feedIds get() = AppModel.getInstance().feeds.getFeeds().map { it.feedId }

    /** The main feed's card of a post, once the feed holds it. */
    private fun feedCard(postId: Long): PostCard
    {
        assertTrue(ShellHarness.runUntil { AppModel.getInstance().feeds.getFeeds().any { it.postId == postId } })
        // The current main feed fragment serves as the card's provider context.
        return PostCard.create(AppModel.getInstance().feeds.getFeeds().first { it.postId == postId }, feedScreen as PostProviderContext)
    }

    private fun space(id: Long): SpaceInfo
    {
        var space: SpaceInfo? = null
        // The fetch is asynchronous. Failure is ignored, so a failed fetch leaves space null and
        // the runUntil below fails the test.
        SpaceInfo.fetchFromSpaceId(FragmentNavigator.getCurrentFragment(), id, MNConsumer { space = it }, MNConsumer { })
        assertTrue(ShellHarness.runUntil { space != null })
        return space!!
    }

    /** The screen, the popup over it and the latest dialog. */
    private fun roots() = listOfNotNull(MBApplication.getMainActivity().window.decorView,
                                        FullScreenContainerDialog.getInstance()?.dialog?.window?.decorView,
                                        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    private fun find(root: View?, match: (View) -> Boolean): View?
    {
        // A null root, or one that is not VISIBLE, ends the search along with its subtree. Unlike
        // isShown, this checks only the view's own flag.
        if (root == null || root.visibility != View.VISIBLE) return null
        // Depth-first, parent before children; the first match wins.
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    // Exact matches summed over all roots, so the same label in two places counts twice.
    private fun count(text: String) = roots().sumOf { root -> texts(root).count { it == text } }

    // A TextView yields only its own text; a group yields its visible descendants' texts; any
    // other view yields nothing.
    private fun texts(view: View): List<String> = if (view.visibility != View.VISIBLE) emptyList()
        else (view as? TextView)?.let { listOf(it.text.toString()) } ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } } ?: emptyList()

    // Matches on contains, not on equality, so a label embedded in longer text also counts.
    private fun shows(text: String) = roots().any { root -> find(root) { it is TextView && it.text.toString().contains(text) } != null }

    // On failure, lists the nonblank texts in each root.
    private fun expect(text: String) = assertTrue("'$text' not shown: " + roots().map { texts(it).filter(String::isNotBlank) }, ShellHarness.runUntil { shows(text) })

    /** Taps what shows [text]: the view itself or the nearest parent that takes taps. */
    private fun tap(text: String)
    {
        var shown: View? = null
        assertTrue("'$text' not shown: " + ShellHarness.describeScreen(), ShellHarness.runUntil {
            // Searches roots in reverse, so the latest dialog is tried first, then the popup, then
            // the window; the label must match exactly.
            roots().reversed().firstNotNullOfOrNull { root -> find(root) { it is TextView && it.text.toString() == text } }.also { shown = it } != null
        })
        var view = shown
        // Climbs to the nearest ancestor with a click listener. If none exists, the !! below
        // throws.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    @Test
    fun theFeedPagesToItsLastCardWithItsDiscoveryAndAdvertisementRows()
    {
        bootSignedIn()
        // Ada's network feed holds ten posts and the two prompt rows: two pages of ten.
        assertTrue(ShellHarness.runUntil { feedIds.size == 10 })
        // Requests the next page by hand.
        feedScreen.fetchFeed()
        assertTrue(ShellHarness.runUntil { feedIds.size == 12 })
        // The second page brings the last item, the online event post.
        assertEquals("post-111", feedIds.last())

        val cards = AppModel.getInstance().feeds.getFeeds()
        // A separate adapter over the same cards binds rows without involving the screen's
        // recycler.
        val adapter = FeedAdapter(feedScreen as PostProviderContext).also { it.updateCards(cards) }
        val parent = FrameLayout(MBApplication.getMainActivity())
        fun bind(id: String): RecyclerView.ViewHolder
        {
            val position = cards.indexOfFirst { it.feedId == id }
            // Creates a holder of that row's view type and binds it at the row's position; a
            // missing id gives position -1.
            return adapter.createViewHolder(parent, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }
        }
        // The cast fails if the row binds to a different holder type.
        val discovery = bind("discovery-1") as DiscoveryAdapter.DiscoveryViewHolder
        assertEquals("Circles and courses to join", discovery.cardsLabelTextView.text.toString())
        // The circles Ada may join: the private Inner Circle and the Turning Circle.
        assertEquals(2, discovery.adapter.itemCount)
        val advertisement = bind("advertisement-1") as AdvertisementAdapter.AdvertisementViewHolder
        assertEquals("Pro Builders", advertisement.adapter.getItem(0)!!.name)
    }

    @Test
    fun theFeedOffersCreatingAndSharingAPost()
    {
        bootSignedIn()
        DialogUtil.showRootMoreMenu(feedCard(103)) { }
        tap("Share")
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does; its text
        // must end with the post's path.
        val shared = shadowOf(MBApplication.getMainActivity()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/posts/103"))
        tap("Create a post")
        // currentScreen names the composer PostFragment.
        assertTrue(ShellHarness.runUntil { ShellHarness.currentScreen() == "PostFragment" })
    }

    @Test
    fun aHiddenPostLeavesTheFeedAndAMutedOneStays()
    {
        bootSignedIn()
        // Hide sits in the additional menu, mute in the root one.
        DialogUtil.showAdditionalMoreMenu(feedCard(103)) { }
        tap("Hide from Activity Feed")
        tap("Hide")
        DialogUtil.showRootMoreMenu(feedCard(101)) { }
        tap("Mute post")
        tap("Mute")
        // The mute is checked on member 1's record before the refresh, so the refresh sees it.
        assertTrue(ShellHarness.runUntil { stub.record("members", 1).getAsJsonArray("muted_post_ids")?.any { it.asLong == 101L } == true })
        feedScreen.refreshFeed()
        // After the refresh, the hidden post is gone while the muted one is still listed.
        assertTrue(ShellHarness.runUntil { "post-103" !in feedIds && "post-101" in feedIds })
    }

    @Test
    fun aCourseMemberSeesTheNextLessonAndMarksItComplete()
    {
        // Ada hosts the network (hosts see no progress); Ben started the course on another device.
        bootSignedIn("ben@example.com", "solder42") { ShellHarness.call("POST", "spaces/3/join", "", it) }
        // Opens course space 3, fetched first through space().
        ContentController.selectSpaceInfo(space(3)).go()
        // The course lands on its contents, led by the progress card that names the lesson to continue with.
        assertTrue(ShellHarness.runUntil { ShellHarness.currentScreen() == "TableOfContentsFragment" && count("Lesson 1: Ohm's law") == 2 })
        assertFalse(shows("Coming soon"))
        ContentController.selectPostId(104).go()
        tap("Mark Complete")
        // The completion is recorded on member 2's record, the member who joined the course.
        assertTrue(ShellHarness.runUntil { stub.record("members", 2).getAsJsonArray("completed_post_ids")?.any { it.asLong == 104L } == true })
    }

    @Test
    fun aPrivateCircleKeepsItsAccessRequestPending()
    {
        bootSignedIn()
        FragmentNavigator.showFragment(AboutSpaceFragment.create(space(6)))
        tap("Request access")
        expect("Request sent.")
        // A newly created about screen reads the request state again, so the pending state must
        // come from the server.
        FragmentNavigator.showFragment(AboutSpaceFragment.create(space(6)))
        expect("Request sent.")
        assertEquals(0, count("Request access"))
    }

    @Test
    fun pinnedAndWelcomePostsShow()
    {
        bootSignedIn()
        // The pinned list of type "welcome" for the current network.
        FragmentNavigator.showFragment(PinnedItemsFragment.createForPinnedType(SpaceInfo.createFromCurrentNetwork(), "welcome"))
        expect("Sharpen first")
        ContentController.selectNetworkInfo().go()
        expect("Welcome")
        expect("Sharpen first")
    }

    @Test
    fun aPaidCircleOpensItsPlanPage()
    {
        bootSignedIn()
        ContentController.selectSpaceInfo(space(4)).go()
        // A paid space opens its plan popup instead of its contents.
        assertTrue(ShellHarness.runUntil { ShellHarness.currentScreen() == "ProductListPopup" })
        expect("Subscribe")
    }

    @Test
    fun anEventShowsItsPlaceAndLinkAndNearbyListsOnlyEventsHeldAtAPlace()
    {
        bootSignedIn()
        ContentController.selectPostId(106).go()
        expect("Shop 4")
        expect("Weekly on Tuesdays")
        assertFalse(shows("Zoom Meeting"))
        tap("Event info")
        assertTrue(ShellHarness.runUntil {
            shadowOf(MBApplication.getMainActivity()).peekNextStartedActivity()?.dataString == "http://127.0.0.1:8390/web/events/106"
        })

        // The online Soldering Q&A (111) is upcoming but not nearby.
        fun events(tab: String): List<Long>
        {
            // Each tab gets its own events screen; waiting for a known row means the list has
            // loaded.
            FragmentNavigator.showFragment(EventsFragment.create(tab = tab))
            expect("Open workshop night")
            // Reads the first RecyclerView's adapter items, each an event instance.
            val rows = (find(FragmentNavigator.getCurrentFragment().view) { it is RecyclerView } as RecyclerView).adapter as MNAdapter<*, *>
            return rows.items.map { (it as EventInstanceData).eventId }
        }
        // The weekly event appears once per upcoming instance, so 106 is listed twice.
        assertEquals(listOf(106L, 106L, 111L), events("upcoming"))
        assertEquals(listOf(106L, 106L), events("nearby"))
    }

    @Test
    fun theUnansweredListHoldsTheMembersWithNoAnswer()
    {
        bootSignedIn()
        // At the event's next instance Ben and Cyd answered yes; Ada, the third member, has not answered.
        val event = EventCard.create(feedCard(106).card, feedScreen as PostProviderContext)
        FragmentNavigator.showFragment(RsvpMembersFragment.create(event, "none"))
        expect("Ada Marsh")
        // The count label reads one member for the "none" list.
        expect("1 member |")
    }

    @Test
    fun spacesUseTheNetworksSingularNamesAndAProfileShowsItsSpaces()
    {
        bootSignedIn()
        FragmentNavigator.showFragment(AboutSpaceFragment.create(space(2)))
        expect("About this Circle")
        // Space names must use the singular form, never the plural.
        assertFalse(shows("About this Circles"))
        FragmentNavigator.showFragment(ProfileFragment.createForUser(1))
        // The profile of member 1 lists that member's circle and course.
        expect("Woodworking Circle")
        expect("Courses")
        expect("Electronics 101")
    }
}
