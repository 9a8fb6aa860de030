/*
 * Boots the app as users do and checks its shell jobs: which first screen each start leads to,
 * refusing a refresh before boot, ending an expired or signed-out session, opening deep links,
 * receiving realtime events and hosting the bug reporter. Each test starts BackendStub itself,
 * mostly through bootSignedIn, which stores a sign-in, launches and waits for the main feed; a
 * test that never starts it sees no server. The shared @After method waits for the app's calls to
 * settle before stopping the backend, and the realtime tests stop their Pusher server in a finally
 * block.
 */
package com.syrino.android.shell

import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.syrino.android.models.global.AppModel
import com.syrino.android.presenters.App
import com.syrino.android.presenters.AppConfig
import com.syrino.android.presenters.AppSession
import com.syrino.android.presenters.FeedManager
import com.syrino.android.presenters.link.DeepLinkManager
import com.syrino.android.presenters.link.DeepLinkResult
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.network.PusherHandler
import com.syrino.android.presenters.utils.BroadcastUtil
import com.syrino.android.stubs.pusher.PusherStandIn
import com.syrino.android.stubs.server.BackendStub
import com.syrino.android.views.dialogs.SignedOutDialog
import com.syrino.android.views.dialogs.bugreporter.BugReporterFragment
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.MainFeedFragment
import com.syrino.android.views.fragments.content.PostDetailFragment
import com.syrino.android.views.fragments.onboarding.signin.SignInEmailFragment
import com.syrino.android.views.fragments.payment.ExpiredSubscriptionPopup
import com.syrino.android.views.fragments.utility.ErrorFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.contexts.MBApplication
import com.syrino.android.views.dialogs.MBDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app shell's jobs, from the start as users start it: boot, states, session, links. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest
{
    // Left null by the test that boots without a server, so the @After method stops nothing then.
    private var stub: BackendStub? = null

    @After
    fun stopStandIn()
    {
        ShellHarness.awaitCalls()
        stub?.stop()
    }

    // Not a @Before method, because the fresh-install and no-server tests need other starts.
    private fun bootSignedIn()
    {
        stub = BackendStub.start()
        ShellHarness.storeSignIn("ada@example.com", "lathe123")
        ShellHarness.launch()
        assertTrue(ShellHarness.runUntil { App.isNormalState && FragmentNavigator.getCurrentFragmentNonDialog() is MainFeedFragment })
    }

    //region A1, A2: boot
    @Test
    fun freshInstallBootsIntoOnboardingLaunch()
    {
        stub = BackendStub.start()
        // No sign-in was stored, so the app has no token and boots into the email sign-in screen.
        ShellHarness.launch()
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is SignInEmailFragment })
    }

    @Test
    fun storedSessionBootsIntoTheMainScreen()
    {
        bootSignedIn()
        assertEquals(100, App.currentState)
    }

    @Test
    fun bootWithoutTheServerShowsConnectionLost()
    {
        // No BackendStub is started, so the app's first calls fail and it lands on ErrorFragment.
        ShellHarness.launch()
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is ErrorFragment })
        assertEquals(888, App.currentState)
    }
    //endregion

    //region A4, A6: refresh and expired session
    @Test
    fun refreshIsRefusedBeforeBoot()
    {
        var result: Boolean? = null
        // The result is read at once without running the looper, so before launch the refresh must
        // answer false synchronously.
        App.refresh(object : com.syrino.android.presenters.utils.SubscriptionHandler {}, { result = it })
        assertEquals(false, result)
    }

    @Test
    fun expiredSessionSignsOutToSignIn()
    {
        bootSignedIn()
        // The stored token stops being accepted, so the forced refresh below meets an expired
        // session.
        stub!!.expireSessions()
        App.refresh(MBApplication.getMainActivity(), {}, true, true)
        assertTrue(ShellHarness.runUntil { MBApplication.getMainActivity().supportFragmentManager.fragments.any { it is SignedOutDialog } })
        val dialog = MBApplication.getMainActivity().supportFragmentManager.fragments.first { it is SignedOutDialog } as SignedOutDialog
        // The move to sign-in waits for this dialog to be dismissed.
        dialog.dismiss()
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is SignInEmailFragment })
    }
    //endregion

    @Test
    fun signingOutEndsTheSessionAndRelaunchesOnboarding()
    {
        bootSignedIn()
        var signedOut: Boolean? = null
        // Both the callback's true and the cleared token are checked once the app has reached
        // sign-in.
        App.signOut(MBApplication.getMainActivity()) { signedOut = it }
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is SignInEmailFragment })
        assertEquals(true, signedOut)
        assertFalse(AppSession.hasUserToken())
    }

    @Test
    fun unpaidSpaceOpensTheExpiredSubscriptionPopup()
    {
        bootSignedIn()
        // Both callbacks do nothing, so the popup can only come from the presenter's own handling
        // of the reply for space 4.
        NetworkPresenter.getSpaceFeed(MBApplication.getMainActivity(), 4, MNConsumer { }, MNConsumer { }, 10, null, null, null)
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is ExpiredSubscriptionPopup })
    }

    //region G1: deep links
    @Test
    fun postLinkOpensItsDetail()
    {
        bootSignedIn()
        var result: DeepLinkResult? = null
        // The current fragment is checked right after the callback, so the detail screen must
        // already be open by the time it is called.
        DeepLinkManager.handleLink("https://syrino.example/spaces/1/posts/102", false) { result = it }
        assertTrue(ShellHarness.runUntil { result != null })
        assertTrue(result!!.isSuccess())
        assertTrue(FragmentNavigator.getCurrentFragment() is PostDetailFragment)
    }

    @Test
    fun linkOpenedBeforeSignInWaitsForTheMainScreen()
    {
        stub = BackendStub.start()
        ShellHarness.storeSignIn("ada@example.com", "lathe123")
        // The link arrives in the launch intent before boot finishes; the detail opens only
        // afterwards, with the app in its normal state.
        ShellHarness.launch("https://syrino.example/spaces/1/posts/102")
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is PostDetailFragment })
        assertTrue(App.isNormalState)
    }

    @Test
    fun linkResultCodes()
    {
        bootSignedIn()
        val results = ArrayList<DeepLinkResult>()
        // Both links are handled at once and results are kept in arrival order, so the test
        // expects the unmatched path's answer first.
        DeepLinkManager.handleLink("https://syrino.example/spaces/1/nowhere", false) { results.add(it) }
        DeepLinkManager.handleLink("https://syrino.example/spaces/1/posts/99999", false) { results.add(it) }
        assertTrue(ShellHarness.runUntil { results.size == 2 })
        // The unmatched path reports 100; the missing post reports 999 and keeps the server's 404
        // as its original error.
        assertEquals(100, results[0].errorCode)
        assertEquals(999, results[1].errorCode)
        assertTrue(results[1].originalError.isStatus(404))
        assertFalse(results[1].isSuccess())
    }

    @Test
    fun linkMatchesOptionalAndWildcardSegments()
    {
        bootSignedIn()
        val results = ArrayList<DeepLinkResult>()
        // Each link is awaited before the next, so a hang shows at the link that caused it; the
        // set covers a path with and without a trailing segment and a nested settings path.
        DeepLinkManager.handleLink("syrino://spaces/1/spaces/1/events", false) { results.add(it) }
        assertTrue(ShellHarness.runUntil { results.size == 1 })
        DeepLinkManager.handleLink("syrino://spaces/1/spaces/1/events/nearby", false) { results.add(it) }
        assertTrue(ShellHarness.runUntil { results.size == 2 })
        DeepLinkManager.handleLink("syrino://spaces/1/settings/notifications/email", false) { results.add(it) }
        assertTrue(ShellHarness.runUntil { results.size == 3 })
        // Another member's circles open that member's profile.
        DeepLinkManager.handleLink("syrino://spaces/1/members/3/circles", false) { results.add(it) }
        assertTrue(ShellHarness.runUntil { results.size == 4 })
        assertTrue(results.all { it.isSuccess() })
    }

    @Test
    fun aPostsLinkOpenedBeforeSignInFiltersTheMainFeedToPosts()
    {
        stub = BackendStub.start()
        ShellHarness.storeSignIn("ada@example.com", "lathe123")
        ShellHarness.launch("syrino://spaces/1/spaces/1/simple_posts")
        assertTrue(ShellHarness.runUntil { App.isNormalState && FragmentNavigator.getCurrentFragmentNonDialog() is MainFeedFragment })
        // A function rather than a list, so each poll reads the feeds afresh.
        val feedIds = { AppModel.getInstance().feeds.getFeeds().map { it.feedId } }
        // Sharpen first (101) is the network's one quick post; the article 102 is no post.
        assertTrue(ShellHarness.runUntil { "post-101" in feedIds() && "post-102" !in feedIds() })
        // The filter is kept while the app runs.
        (FragmentNavigator.getCurrentFragmentNonDialog() as MainFeedFragment).clearQueryFilters()
    }
    //endregion

    //region G3, G4: realtime and feed activity
    @Test
    fun anEventPostedByAnotherMemberArrivesAsActivityThatSeenElsewhereClears()
    {
        // Started before the backend, which is then given its trigger so that posts made on the
        // server are pushed over Pusher.
        val pusher = PusherStandIn().apply { start() }
        try
        {
            // An earlier test's session left its Pusher client (with that session's auth): end it as its main screen would.
            PusherHandler.unSubscribe(3)
            stub = BackendStub.start().also { it.setEvents(pusher::trigger) }
            val ada = ShellHarness.storeSignIn("ada@example.com", "lathe123")
            ShellHarness.launch()
            assertTrue(ShellHarness.runUntil { App.isNormalState && FragmentNavigator.getCurrentFragmentNonDialog() is MainFeedFragment })
            val lit = ArrayList<Long>()
            BroadcastUtil.registerLocalReceiver(FragmentNavigator.getCurrentFragment(), "event:data:header_activity") { lit.add(it.getLong("Key::space_id")) }
            // Waits for both private channels, since an event triggered before they are subscribed
            // would not reach the app.
            assertTrue(ShellHarness.runUntil { pusher.subscriberCount("private-network-1") == 1 && pusher.subscriberCount("private-user-1") == 1 })

            // A second member signs in on the server directly, as another device would, and posts
            // an event to space 1.
            val ben = ShellHarness.call("POST", "networks/1/sessions", """{"email":"ben@example.com","password":"solder42"}""", null)["token"].asString
            ShellHarness.call("POST", "posts", """{"post_type":"event","title":"Lathe night","text":"Bring chisels","space_ids":[1]}""", ben)
            // The local broadcast carries the space id as a Long, hence 1L.
            assertTrue(ShellHarness.runUntil { lit.contains(1L) && FeedManager.hasGlobalNewActivity(1) })

            // Seen on Ada's other device: the user channel tells this one.
            val top = ShellHarness.call("GET", "feed?page=1&limit=2", "", ada)["items"].asJsonArray.map { it.asJsonObject["id"] }
            // Interpolating top writes the list's toString, its JSON elements between brackets and
            // separated by commas, which reads as a JSON array of the two ids.
            ShellHarness.call("POST", "spaces/1/seen", """{"ids":$top}""", ada)
            assertTrue(ShellHarness.runUntil { !FeedManager.hasGlobalNewActivity(1) })
        }
        finally
        {
            // In finally, so the Pusher server stops even when an assertion fails.
            pusher.stop()
        }
    }

    @Test
    fun theInstallationChannelsClientDisconnectsWhenItIsUnsubscribed()
    {
        val pusher = PusherStandIn().apply { start() }
        try
        {
            bootSignedIn()
            // The listener ignores everything: only the installation channel's connection is under
            // test.
            PusherHandler.subscribeInstallation(object : PrivateChannelEventListener
            {
                override fun onEvent(event: PusherEvent) {}
                override fun onSubscriptionSucceeded(channelName: String) {}
                override fun onAuthenticationFailure(message: String, e: Exception) {}
            })
            assertTrue(ShellHarness.runUntil { pusher.subscriberCount(AppConfig.installationChannelName) == 1 })
            // Counted before unsubscribing, so the check below holds whatever connections are
            // already open.
            val open = pusher.connections.size
            PusherHandler.unSubscribe(1)
            assertTrue(ShellHarness.runUntil { pusher.connections.size == open - 1 })
        }
        finally
        {
            pusher.stop()
        }
    }
    //endregion

    //region H2: the bug reporter's host dialog
    @Test
    fun bugReporterIsHostedInTheContainerDialog()
    {
        bootSignedIn()
        FullScreenContainerDialog.showFragment(BugReporterFragment())
        assertTrue(ShellHarness.runUntil { FragmentNavigator.getCurrentFragment() is BugReporterFragment })
        // The reporter's parent fragment is the dialog that hosts it, not the activity.
        assertTrue(FragmentNavigator.getCurrentFragment().parentFragment is MBDialog)
        FragmentNavigator.handleBackPressed()
        // Back on the only popup closes the container dialog.
        assertTrue(ShellHarness.runUntil { !FullScreenContainerDialog.isShowing() })
    }
    //endregion
}
