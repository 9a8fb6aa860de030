/*
 * Runs calls from AppConfig, AppSession and NetworkPresenter against BackendStub, started fresh
 * before each test and stopped after it, so each test begins from the same seed data. Calls answer
 * through callbacks that need the main looper to run, and await drains that looper until exactly
 * one answer has arrived. Session tests store a sign-in with ShellHarness first. bootSession then
 * fetches the config and initializes AppSession with its primary network, and only after that is
 * restore called.
 */
package com.syrino.android.presenters.network

import android.os.Looper
import com.syrino.android.models.data.User
import com.syrino.android.models.json.data.CheerData
import com.syrino.android.models.json.data.FeedData
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.presenters.AppConfig
import com.syrino.android.presenters.AppConfigResult
import com.syrino.android.presenters.AppSession
import com.syrino.android.presenters.AppSessionResult
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.utils.SubscriptionHandler
import com.syrino.android.shell.ShellHarness
import com.syrino.android.stubs.server.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The network layer against the backend stand-in, started in-process for each test. */
@RunWith(RobolectricTestRunner::class)
class BackendCallsTest
{
    // Overrides nothing, so the interface's default members serve every call made with this
    // handler.
    private val handler = object : SubscriptionHandler {}
    // Nullable so a test that stops the server itself can clear the field, and teardown then skips
    // the second stop.
    private var stub: BackendStub? = null

    @Before
    fun startStandIn()
    {
        stub = BackendStub.start()
    }

    @After
    fun stopStandIn()
    {
        stub?.stop()
    }

    @Test
    fun configFetchBringsTheStandInsNetwork()
    {
        val result = await<AppConfigResult> { AppConfig.fetch(handler, it) }
        assertTrue(result.isSuccess)
        // The seeded primary network has id 1, and the config also reports it as saved.
        assertEquals(1L, AppConfig.primaryNetwork!!.id)
        assertTrue(AppConfig.hasSavedNetwork(1))
        assertTrue(AppConfig.hasMaintenanceMessageUrl)
    }

    @Test
    fun storedSessionIsRestored()
    {
        ShellHarness.storeSignIn("ada@example.com", "lathe123")
        bootSession()
        assertEquals(1, AppSession.currentState)
        await<AppSessionResult> { AppSession.restore(handler, it) }
        assertEquals(100, AppSession.currentState)
        assertEquals("ada@example.com", User.current().email)
    }

    @Test
    fun expiredSessionAsksForSignIn()
    {
        ShellHarness.storeSignIn("ada@example.com", "lathe123")
        // Once the server has expired its sessions, the stored sign-in is refused with 401,
        // leaving state 11 and no user token.
        stub!!.expireSessions()
        bootSession()
        val result = await<AppSessionResult> { AppSession.restore(handler, it) }
        assertTrue(result.originalError.isStatus(401))
        assertEquals(11, AppSession.currentState)
        assertFalse(AppSession.hasUserToken())
    }

    @Test
    fun spaceFeedAndCheerShowWhatTheStandInHolds()
    {
        ShellHarness.storeSignIn("ada@example.com", "lathe123")
        bootSession()
        await<AppSessionResult> { AppSession.restore(handler, it) }

        // failOnError turns any error callback into a test failure that carries the error's text.
        val space = await<SearchResultData> { NetworkPresenter.getSpace(handler, 2, null, null, it, failOnError()) }
        assertEquals("Woodworking Circle", space.name)

        // Both feeds are fetched anew, so the cheer count and flag compared below come from the
        // server, not from a reused object.
        val before = article(await { NetworkPresenter.getFeed(handler, it, failOnError(), 0, null, null) })
        assertFalse(before.post.hasCheered)
        await<CheerData> { NetworkPresenter.cheerPost(handler, before.post.id, it, failOnError()) }
        val after = article(await { NetworkPresenter.getFeed(handler, it, failOnError(), 0, null, null) })
        assertEquals(before.post.cheerCount + 1, after.post.cheerCount)
        assertTrue(after.post.hasCheered)
    }

    @Test
    fun stoppedStandInGivesConnectionLost()
    {
        // The field is cleared after stopping, so teardown does not stop the server again; the
        // fetch then reports error code 2.
        stub!!.stop()
        stub = null
        val result = await<AppConfigResult> { AppConfig.fetch(handler, it) }
        assertEquals(2, result.errorCode)
    }

    private fun bootSession()
    {
        // The config has to succeed first, since initialize takes its primary network.
        assertTrue(await<AppConfigResult> { AppConfig.fetch(handler, it) }.isSuccess)
        AppSession.initialize(AppConfig.primaryNetwork)
    }

    // first throws if the feed holds no article card.
    private fun article(feed: ListData<FeedData>) = feed.items.first { it.cardType == "article" }

    // Failing by throwing lets the error text show in the test report.
    private fun failOnError() = MNConsumer<CommandError> { throw AssertionError(it.toString()) }

    /** Runs the call and the main looper until its callback answers. */
    private fun <T> await(call: (MNConsumer<T>) -> Unit): T
    {
        // Every answer is kept, so a callback that fires twice fails the size check rather than
        // going unnoticed.
        val answers = mutableListOf<T>()
        call(MNConsumer { answers.add(it) })
        // Waits up to 10 seconds of wall time; idle runs the tasks already posted to the main
        // looper, and the short sleep gives other threads time to answer.
        val deadline = System.currentTimeMillis() + 10_000
        while (answers.isEmpty() && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Exactly one answer is required, and a timeout leaves the list empty and fails here.
        assertEquals(1, answers.size)
        return answers[0]
    }
}
