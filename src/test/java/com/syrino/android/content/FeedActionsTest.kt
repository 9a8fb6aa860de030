package com.syrino.android.content

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.component.subcomponent.title.IconGutterModel
import com.syrino.android.models.constants.CardType
import com.syrino.android.models.data.User
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.models.global.AppModel
import com.syrino.android.presenters.App
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.FeedManager
import com.syrino.android.presenters.network.PusherHandler
import com.syrino.android.shell.ShellHarness
import com.syrino.android.stubs.pusher.PusherStandIn
import com.syrino.android.stubs.server.BackendStub
import com.syrino.android.views.component.composite.feed.PostCardComponentResolver
import com.syrino.android.views.fragments.FilteredFeedFragment
import com.syrino.android.views.fragments.MainFeedFragment
import com.syrino.android.views.fragments.PinnedItemsFragment
import com.syrino.android.views.fragments.PostFragment
import com.syrino.android.views.fragments.content.FeedQueryFragment
import com.syrino.android.views.navigation.FragmentNavigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Actions on feed cards and the feed's own controls, as Ada takes them, and what the screen shows after. */
@RunWith(RobolectricTestRunner::class)
class FeedActionsTest
{
    // Nullable because a test may start the stub itself before boot. boot then reuses it, and
    // teardown skips it when no test started one.
    private var stub: BackendStub? = null
    // Only the removed-elsewhere test starts this, so teardown's safe call skips it in every other
    // test.
    private var pusher: PusherStandIn? = null
    // Token from storeSignIn, set in boot before `before` runs, so seeding lambdas can use it to
    // authenticate direct ShellHarness.call requests.
    private lateinit var ada: String

    @After
    fun stopStandIns()
    {
        ShellHarness.awaitCalls()
        stub?.stop()
        pusher?.stop()
    }

    /** Starts the app signed in as Ada, after [before] has run against the stand-in with her token. */
    private fun boot(before: () -> Unit = {}): MainFeedFragment
    {
        // The elvis keeps a stub started earlier in the same test, together with its event hook.
        stub = stub ?: BackendStub.start()
        ada = ShellHarness.storeSignIn("ada@example.com", "lathe123")
        // Runs after the sign-in is stored (so the token exists) and before launch, so anything it
        // seeds is already on the server for the first feed load.
        before()
        ShellHarness.launch()
        // Waits until the app reaches its normal state with the main feed as the top non-dialog
        // fragment.
        assertTrue(ShellHarness.runUntil { App.isNormalState && FragmentNavigator.getCurrentFragmentNonDialog() is MainFeedFragment })
        val feed = FragmentNavigator.getCurrentFragmentNonDialog() as MainFeedFragment
        // card() searches feed.feeds, so at least one item must be loaded before any test looks
        // one up.
        assertTrue(ShellHarness.runUntil { feed.feeds.size() > 0 })
        return feed
    }

    // Takes the first loaded item with that exact title and throws NoSuchElementException if none
    // matches. Each call builds a new PostCard with the fragment as its context.
    private fun card(feed: MainFeedFragment, title: String) = PostCard.create(feed.feeds.getFeeds().first { it.postTitle == title }, feed)

    // Lazy depth-first walk that yields a view before its children.
    private fun views(view: View): Sequence<View> = sequence {
        // A view that is not VISIBLE or not isShown (for example a hidden ancestor) is dropped
        // together with its whole subtree.
        if (view.visibility != View.VISIBLE || !view.isShown) return@sequence
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    // The activity's decor view comes first, then each shown dialog's decor in the order they were
    // shown, so later matches sit higher on screen.
    private fun allViews() = (listOf(MBApplication.getMainActivity().window.decorView) +
                              ShadowDialog.getShownDialogs().mapNotNull { it.window?.decorView }).asSequence().flatMap { views(it) }

    // The label must equal the text exactly. With a root, only that subtree (such as the recycler)
    // is searched; otherwise the window and all dialogs are.
    private fun shown(text: String, root: View? = null) = (root?.let { views(it) } ?: allViews()).any { it is TextView && it.text.toString() == text }

    /** Taps the text shown last (the top dialog's), on the nearest view that takes taps. */
    private fun tap(text: String)
    {
        // The failure message carries the harness's description of the screen, to show what was
        // there instead.
        assertTrue("'$text' not shown: " + ShellHarness.describeScreen(), ShellHarness.runUntil { shown(text) })
        // last picks the topmost match, because dialog views follow the activity's, so a label
        // that also exists under a dialog resolves to the dialog's copy.
        var view: View? = allViews().last { it is TextView && it.text.toString() == text }
        // Climbs parents until one has a click listener. If none does, view ends null and the !!
        // below throws.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    private fun string(res: Int, vararg args: Any) = MBApplication.getMainActivity().getString(res, *args)

    // Looked up from the fragment's view on every call rather than cached.
    private fun recycler(feed: MainFeedFragment) = feed.requireView().findViewById<RecyclerView>(R.id.recyclerview)

    //region C3: the more menu's edit, hide, save; the saved toast
    @Test
    fun editOpensThePostScreenAndAHiddenPostLeavesTheFeed()
    {
        // Seeded through the API before launch, so the post is in the first page the app loads.
        val feed = boot { ShellHarness.call("POST", "posts", """{"post_type":"tip","title":"Oiled the bench","text":"Twice","space_ids":[1]}""", ada) }
        // Calls the fragment's more-button handler directly instead of touching the card's button.
        feed.onMoreButtonClicked(card(feed, "Oiled the bench"))
        tap(string(R.string.edit))
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is PostFragment })
        // The edit screen works on AppModel's draft post, so a matching title shows it was filled
        // from the chosen post.
        assertEquals("Oiled the bench", AppModel.getInstance().draftPost.title)
        // Back returns to the main feed, whose fragment the next steps keep using.
        FragmentNavigator.handleBackPressed()

        val sharpen = card(feed, "Sharpen first")
        feed.onMoreButtonClicked(sharpen)
        // Hide is not in the first list of the more menu; this item opens the rest.
        tap(string(R.string.more_down_arrow))
        tap(string(R.string.hide_from_activity_feed))
        // Confirms in the dialog that the hide item raises.
        tap(string(R.string.hide))
        // Both the model and the recycler's visible text must lose the post; a stale row would
        // fail the second check.
        assertTrue(ShellHarness.runUntil { feed.feeds.getFeeds().none { it.postId == sharpen.postId } && !shown("Sharpen first", recycler(feed)) })
    }

    @Test
    fun aSavedPostOffersUnsaveAndItsToastOpensSavedPosts()
    {
        val feed = boot()
        val article = card(feed, "Finishing oils compared")
        feed.onMoreButtonClicked(article)
        // The save label is a template filled with the post's friendly type name, so the test
        // formats it the same way.
        tap(string(R.string.save_post_template, article.postTypeFriendly))
        // The toast counts as up once its text view is laid out with a nonzero width. A missing
        // view reads as 0.
        assertTrue(ShellHarness.runUntil { MBApplication.getMainActivity().findViewById<TextView>(R.id.toast_text)?.width ?: 0 > 0 })

        // A touch on the toast's text (no link in it) is the toast's tap.
        val text = MBApplication.getMainActivity().findViewById<TextView>(R.id.toast_text)
        // text.left and text.top are relative to this parent, which is the coordinate space the
        // parent's dispatchTouchEvent expects.
        val toast = text.parent as View
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // A down and an up 2 px inside the text's top-left corner, both stamped with the
            // current uptime.
            toast.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), it, text.left + 2f, text.top + 2f, 0))
        }
        // The toast's tap opens the saved posts list.
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is PinnedItemsFragment })

        feed.onMoreButtonClicked(article)
        // Saving the same card earlier now makes its more menu offer the unsave label.
        assertTrue(ShellHarness.runUntil { shown(string(R.string.unsave_post_template, article.postTypeFriendly)) })
    }
    //endregion

    //region C1, C3: the newer items the new-activity check holds back
    /** Ada posts from another device; the new-activity check finds it and holds the newer items back. */
    private fun newActivity(): String
    {
        // Posted through the API, so the app learns of it only through the new-activity check. The
        // empty title makes the item matchable by id alone.
        val id = ShellHarness.call("POST", "posts", """{"post_type":"tip","title":"","text":"Fresh shavings","space_ids":[1]}""", ada)["id"].asLong
        // Runs the check for network 1 directly instead of waiting for it to be scheduled.
        FeedManager.checkFeedHasNewActivity(1)
        assertTrue(ShellHarness.runUntil { FeedManager.hasLocalNewActivity(1) })
        // Item ids in the feed take the form "post-<id>", which is how the tests below find this
        // post.
        return "post-$id"
    }

    @Test
    fun aReportedPostStaysGoneAfterARefresh()
    {
        val feed = boot()
        val fresh = newActivity()
        val sharpen = card(feed, "Sharpen first")
        feed.onMoreButtonClicked(sharpen)
        tap(string(R.string.more_down_arrow))
        tap(string(R.string.report_post_template, sharpen.postTypeFriendly))
        // Picks the spam reason, which submits the report.
        tap(string(R.string.its_spam))
        assertTrue(ShellHarness.runUntil { feed.feeds.getFeeds().none { it.postId == sharpen.postId } })

        feed.refreshFeed()
        // The fresh post heading the feed proves the refresh reloaded from the server, so the
        // absence check below reflects server data and not stale items.
        assertTrue(ShellHarness.runUntil { feed.feeds.getFeed(0).feedId == fresh })
        assertTrue(feed.feeds.getFeeds().none { it.postId == sharpen.postId })
    }

    @Test
    fun aTapOnTheNewActivityBadgeShowsTheNetworksFeedInItsOrder()
    {
        val feed = boot()
        val fresh = newActivity()
        // Clicks the badge view directly from the fragment's view.
        feed.requireView().findViewById<View>(R.id.new_activity_toast).performClick()
        assertTrue(ShellHarness.runUntil { feed.feeds.getFeed(0).feedId == fresh })
        val network = ShellHarness.call("GET", "feed?limit=10", "", ada)["items"].asJsonArray.map { it.asJsonObject["id"].asString }
        // The held-back items must be merged so that the local head matches the server's order
        // item for item, not just contain the same ids.
        assertEquals(network, feed.feeds.getFeeds().take(10).map { it.feedId })
    }
    //endregion

    //region C4, C5: a vote shows its result once; the saved list shows one poll widget
    @Test
    fun aPollVoteIsRecordedAndTheCardShowsTheNewTotal()
    {
        val feed = boot()
        val poll = card(feed, "Favourite joint?")
        // Builds the card's view outside the feed; the LinearLayout is a throwaway parent used
        // only for inflation.
        val composite = PostCardComponentResolver.createFromCardModel(poll)
        composite.createView(MBApplication.getMainActivity().layoutInflater, LinearLayout(MBApplication.getMainActivity()))
        // Each child of choices_layout is one choice row.
        val choices = composite.renderAndPopulate().rootView.findViewById<LinearLayout>(R.id.choices_layout)
        choices.getChildAt(0).performClick()
        // Waits for both the card's total to reach 2 and the current user to be marked as having
        // answered poll 103.
        assertTrue(ShellHarness.runUntil { poll.card.totalResponse == 2 && User.current().hasAnsweredPoll(103) })

        choices.getChildAt(1).performClick()
        // A condition that never holds makes runUntil just run out its limit, giving a second vote
        // time to reach the server if one were sent.
        ShellHarness.runUntil(1_000) { false }
        // Votes are keyed by member id; member 1 is the signed-in member, as the cheer check below
        // also shows. The record must still hold the first tap's choice.
        assertEquals(1L, stub!!.record("posts", 103).getAsJsonObject("votes").getAsJsonObject("1")["choice_id"].asLong)
    }

    @Test
    fun aPercentagePollsActionBarLiesInsideItsCardAndTakesTheCheerTap()
    {
        val feed = boot()
        var card: View? = null
        // The feed scrolls until the percentage poll's card ends on screen.
        assertTrue(ShellHarness.runUntil {
            // Each pass takes the first attached recycler child that shows the question text.
            card = (0 until recycler(feed).childCount).map { recycler(feed).getChildAt(it) }.firstOrNull { shown("How much of your shop time goes to sanding?", it) }
            // Passes once the card's bottom lies within the recycler (a null card never does).
            // Otherwise it scrolls 100 px and yields false, so runUntil tries again.
            card?.bottom in 1..recycler(feed).height || false.also { recycler(feed).scrollBy(0, 100) }
        })
        val cheer = card!!.findViewById<View>(R.id.cheer_button)
        val at = IntArray(2).also { cheer.getLocationInWindow(it) }
        val cardAt = IntArray(2).also { card!!.getLocationInWindow(it) }
        // Window coordinates of both views: the cheer button's bottom edge must not fall below the
        // card's bottom edge.
        assertTrue(at[1] + cheer.height <= cardAt[1] + card!!.height)

        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Dispatched from the decor view at window coordinates 4 px inside the button, so
            // normal hit testing decides which view gets the touch.
            MBApplication.getMainActivity().window.decorView.dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), it, at[0] + 4f, at[1] + 4f, 0))
        }
        // The tap counts only if the server records member 1 among the post's cheerers.
        assertTrue(ShellHarness.runUntil { stub!!.record("posts", 109).getAsJsonArray("cheer_member_ids").any { it.asLong == 1L } })
    }

    @Test
    fun aHotColdVoteReleasedPastTheBarsEndCountsAsItsEnd()
    {
        val feed = boot()
        val composite = PostCardComponentResolver.createFromCardModel(card(feed, "Hand planes: hot or cold?"))
        composite.createView(MBApplication.getMainActivity().layoutInflater, LinearLayout(MBApplication.getMainActivity()))
        val root = composite.renderAndPopulate().rootView
        // An exact 1000 px width with unbounded height, then a layout, gives the bar a real width
        // before the touches use x positions against it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        root.layout(0, 0, 1000, root.measuredHeight)
        val bar = root.findViewById<View>(R.id.no_vote_view)
        // Every touch lands 4 px down on the bar; only x varies.
        val touch = { action: Int, x: Float -> bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 4f, 0)) }
        touch(MotionEvent.ACTION_DOWN, 10f)
        // A release within 300 ms of the touch is no vote.
        ShellHarness.runUntil(500) { false }
        // Released at twice the bar's width, well past its right end.
        touch(MotionEvent.ACTION_UP, bar.width * 2f)
        assertTrue(ShellHarness.runUntil { stub!!.record("posts", 108).getAsJsonObject("votes").has("1") })
        // 9 is the value the test expects for the bar's end.
        assertEquals(9, stub!!.record("posts", 108).getAsJsonObject("votes").getAsJsonObject("1")["value"].asInt)
    }

    @Test
    fun aSavedPollsVoteThatFailsCanBeTriedAgain()
    {
        boot { ShellHarness.call("POST", "posts/103/save", "", ada) }
        PinnedItemsFragment.createForSavedPosts().show()
        assertTrue(ShellHarness.runUntil { shown("Favourite joint?") })
        // The first choice row of the saved poll, taken from the list screen's view.
        val choice = FragmentNavigator.getCurrentFragment().requireView().findViewById<LinearLayout>(R.id.choices_layout).getChildAt(0)
        // The server can't be reached: each tap on a choice is answered by the connection error.
        ShellHarness.awaitCalls()
        stub!!.stop()
        // Counts error labels across the window and all shown dialogs.
        val errors = { allViews().count { it is TextView && it.text.toString() == string(R.string.error_connection) } }
        choice.performClick()
        assertTrue(ShellHarness.runUntil { errors() == 1 })
        // Lets 600 pass on the clock before the second tap.
        ShellHarness.runUntil(600) { false }
        choice.performClick()
        // A second error label appearing shows the retry sent a new request instead of being
        // dropped after the failure.
        assertTrue(ShellHarness.runUntil { errors() == 2 })
    }

    @Test
    fun theSavedMultipleChoicePollShowsOnlyItsOwnWidget()
    {
        boot { ShellHarness.call("POST", "posts/103/save", "", ada) }
        PinnedItemsFragment.createForSavedPosts().show()
        assertTrue(ShellHarness.runUntil { shown("Favourite joint?") })
        val root = FragmentNavigator.getCurrentFragment().requireView()
        assertTrue(root.findViewById<View>(R.id.multiple_choice_layout).isShown)
        // Only the multiple-choice widget may show; the other two poll layouts must be GONE, not
        // merely hidden by a parent.
        assertEquals(View.GONE, root.findViewById<View>(R.id.hot_cold_layout).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.percentage_layout).visibility)
    }
    //endregion

    //region C1: the feed header, a question, the sort, the title bar
    @Test
    fun anAskedQuestionIsPostedAsAPollTheFeedShows()
    {
        val feed = boot()
        assertTrue(ShellHarness.runUntil { recycler(feed).childCount > 0 })
        // The recycler's first child is the feed header, which must span the recycler's full
        // width.
        val header = recycler(feed).getChildAt(0)
        assertEquals(recycler(feed).width, header.width)

        header.findViewById<View>(R.id.ask_question_button).performClick()
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is PostFragment })
        // The post screen shows in the top dialog; its first visible EditText takes the question
        // text.
        views(ShadowDialog.getShownDialogs().last().window!!.decorView).filterIsInstance<EditText>().first().setText("Best glue for oak?")
        tap(string(R.string.post))
        assertTrue(ShellHarness.runUntil { feed.feeds.getFeed(0).postTitle == "Best glue for oak?" })
        // The asked question becomes the feed's newest item, typed as a hot-cold poll.
        assertEquals(CardType.POLL_HOT_COLD, feed.feeds.getFeed(0).cardType)
    }

    @Test
    fun newestFirstReordersTheFeedAndBackFromTheFilterChangesNothing()
    {
        val feed = boot()
        val first = feed.feeds.getFeed(0).postId
        // The secondary right title item is the filter. The !! fails the test if the title bar
        // lacks it.
        val filter = feed.containerTitleModel.getRightItem(TitleModel.SECONDARY_RIGHT)!!
        filter.signalClick()
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is FeedQueryFragment })
        FragmentNavigator.handleBackPressed()
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is MainFeedFragment })
        // Backing out of the filter screen without applying must leave the first item unchanged.
        assertEquals(first, feed.feeds.getFeed(0).postId)

        filter.signalClick()
        tap(string(R.string.sort_newest))
        tap(string(R.string.apply))
        // The latest post (the online event) comes first.
        assertTrue(ShellHarness.runUntil { feed.feeds.getFeed(0).postId == 111L })
        // Removes the applied sort once the check has passed.
        feed.clearQueryFilters()
    }

    @Test
    fun theMainFeedsDrawerButtonOpensTheDrawerAndTheNameShowsOnceTheHeaderScrollsAway()
    {
        val feed = boot()
        // The main feed's primary left item is an icon item showing the menu drawable.
        val left = feed.containerTitleModel.getLeftItem(TitleModel.PRIMARY_LEFT) as IconGutterModel
        assertEquals(R.drawable.menu_show_24, left.iconResId)
        left.signalClick()
        val drawer = MBApplication.getMainActivity().findViewById<DrawerLayout>(R.id.drawer_layout)
        // Each step of the drawer's slide runs as the screen is drawn (computeScroll).
        assertTrue(ShellHarness.runUntil { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) })
        // Closed without animation, so no slide is still running when the feed scrolls.
        drawer.closeDrawer(GravityCompat.START, false)

        // Three recycler heights moves the header well off screen.
        recycler(feed).scrollBy(0, 3 * recycler(feed).height)
        // The center title item, hidden while the header shows, becomes visible once the header is
        // gone.
        assertTrue(ShellHarness.runUntil { feed.containerTitleModel.getCenterItem(TitleModel.TITLE)!!.isVisible })
    }

    @Test
    fun aCirclesFeedShowsItsNewActivity()
    {
        boot()
        ContentController.selectSpaceId(2).go()
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is FilteredFeedFragment })
        val circle = FragmentNavigator.getCurrentFragment() as FilteredFeedFragment
        // Marks space 2 as having new events, and the circle screen's left item must show its
        // indicator.
        FeedManager.setHasNewEvents(2, true)
        assertTrue(ShellHarness.runUntil { (circle.containerTitleModel.getLeftItem(TitleModel.PRIMARY_LEFT) as IconGutterModel).indicatorShown })
    }
    //endregion

    //region G3: a post removed elsewhere
    @Test
    fun aPostRemovedElsewhereLeavesTheScreen()
    {
        pusher = PusherStandIn().apply { start() }
        // An earlier test's session left its Pusher client: end it as its main screen would.
        PusherHandler.unSubscribe(3)
        stub = BackendStub.start().also { it.setEvents(pusher!!::trigger) }
        var id = 0L
        val feed = boot { id = ShellHarness.call("POST", "posts", """{"post_type":"tip","title":"","text":"Gone soon","space_ids":[1]}""", ada)["id"].asLong }
        // Waits for the post to show and for exactly one subscriber on the network's private
        // channel, so the app is listening before the delete.
        assertTrue(ShellHarness.runUntil { shown("Gone soon", recycler(feed)) && pusher!!.subscriberCount("private-network-1") == 1 })

        // Deleted through the API; the app learns of it only through the event the stub triggers.
        ShellHarness.call("DELETE", "posts/$id", "", ada)
        assertTrue(ShellHarness.runUntil { !shown("Gone soon", recycler(feed)) })
    }
    //endregion
}
