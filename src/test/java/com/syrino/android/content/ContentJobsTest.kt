/*
 * Robolectric tests that boot the app against a stubbed backend with stored sign-in credentials,
 * then exercise feed card rendering and the card-number form. Setup waits for the main feed
 * fragment before any test runs, and teardown waits for outstanding calls before stopping the
 * stub. render builds a composite from a PostCard and returns its populated root view. The vote
 * and cheer tests then click real views and poll the stub's stored post record until the change
 * arrives.
 */
package com.syrino.android.content

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.component.composite.CreditCardModel
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.models.json.data.ChoiceData
import com.syrino.android.models.json.data.FeedData
import com.syrino.android.models.json.data.PostData
import com.syrino.android.presenters.App
import com.syrino.android.providers.PostProviderContext
import com.syrino.android.shell.ShellHarness
import com.syrino.android.stubs.server.BackendStub
import com.syrino.android.views.adapters.feed.FeedAdapter
import com.syrino.android.views.adapters.feed.UnimplementedAdapter
import com.syrino.android.views.component.composite.CreditCardComposite
import com.syrino.android.views.component.composite.feed.ArticleComposite
import com.syrino.android.views.component.composite.feed.EventComposite
import com.syrino.android.views.component.composite.feed.PollHotColdComposite
import com.syrino.android.views.component.composite.feed.PollMultipleChoiceComposite
import com.syrino.android.views.component.composite.feed.PollPercentageComposite
import com.syrino.android.views.component.composite.feed.PostCardComponentResolver
import com.syrino.android.views.component.composite.feed.QuickPostComposite
import com.syrino.android.views.fragments.MainFeedFragment
import com.syrino.android.views.holders.ComponentViewHolder
import com.syrino.android.views.navigation.FragmentNavigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Feed cards by type, a poll vote and a cheer, and the card form, in the app signed in as Ada. */
@RunWith(RobolectricTestRunner::class)
class ContentJobsTest
{
    // A new stub is started before each test and stopped after it.
    private lateinit var stub: BackendStub

    @Before
    fun bootSignedIn()
    {
        stub = BackendStub.start()
        ShellHarness.storeSignIn("ada@example.com", "lathe123")
        ShellHarness.launch()
        // Setup fails unless the app reaches its normal state with the main feed as the current
        // non-dialog fragment.
        assertTrue(ShellHarness.runUntil { App.isNormalState && FragmentNavigator.getCurrentFragmentNonDialog() is MainFeedFragment })
    }

    @After
    fun stopStandIn()
    {
        // Outstanding calls are awaited first, so requests a test started can finish while the
        // stub still runs.
        ShellHarness.awaitCalls()
        stub.stop()
    }

    // Read on each use: the current fragment is cast to the provider context that the adapter and
    // the cards take.
    private val feed get() = FragmentNavigator.getCurrentFragmentNonDialog() as PostProviderContext
    // A getter, so every use creates a new, unattached frame layout to serve as the parent for
    // inflation.
    private val parent get() = FrameLayout(MBApplication.getMainActivity())

    private fun feedData(postType: String, pollType: String = "", cardType: String = "post") = FeedData().apply {
        // The id joins the post and poll types, for example poll plus swipe gives pollswipe, so
        // each card in the type test gets its own id.
        id = postType + pollType
        this.cardType = cardType
        post = PostData().apply {
            // 900 is only a default; the vote and cheer tests overwrite it with the ids whose stub
            // records they read.
            id = 900
            this.postType = postType
            this.pollType = pollType
            title = "A $postType"
            // One choice with id 1 gives a poll a first choice to click, and the vote is looked up
            // under key 1.
            choices = mutableListOf(ChoiceData().apply { id = 1; text = "One" })
        }
    }

    /** Renders a card the way the feed does and returns its root view. */
    private fun render(card: PostCard): View
    {
        val composite = PostCardComponentResolver.createFromCardModel(card)
        composite.createView(MBApplication.getMainActivity().layoutInflater, parent)
        return composite.renderAndPopulate().rootView
    }

    @Test
    fun eachCardTypeRendersFromAFeedCard()
    {
        val adapter = FeedAdapter(feed)
        val types = listOf(
            feedData("tip") to QuickPostComposite::class.java,
            feedData("article") to ArticleComposite::class.java,
            feedData("event") to EventComposite::class.java,
            feedData("poll", "swipe") to PollMultipleChoiceComposite::class.java,
            feedData("poll", "continuous") to PollHotColdComposite::class.java,
            feedData("poll", "percentage") to PollPercentageComposite::class.java,
            feedData("unknown") to null)
        // All seven cards go into the adapter at once, so each loop position matches the list
        // order.
        adapter.updateCards(types.map { FeedCard(it.first) })

        types.forEachIndexed { position, (_, composite) ->
            val holder = adapter.createViewHolder(parent, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            if (composite == null)
            {
                assertTrue(holder is UnimplementedAdapter.UnimplementedViewHolder)
            }
            else
            {
                val component = (holder as ComponentViewHolder<*>).component
                assertEquals(composite, component.javaClass)
                // A non-empty root shows the composite was not only chosen but also rendered
                // children.
                assertTrue((component.rootView as ViewGroup).childCount > 0)
            }
        }
    }

    @Test
    fun aPollVoteReachesTheServer()
    {
        val poll = PostCard.create(FeedCard(feedData("poll", "swipe").apply { post.id = 103 }), feed)
        val choices = render(poll).findViewById<LinearLayout>(R.id.choices_layout)
        // Clicking the first child of the choices layout votes for choice 1.
        choices.getChildAt(0).performClick()

        // Passes once the stub's record of post 103 holds a votes object with key 1.
        assertTrue(ShellHarness.runUntil { stub.record("posts", 103).getAsJsonObject("votes").has("1") })
    }

    @Test
    fun aCheerReachesTheServer()
    {
        val article = PostCard.create(FeedCard(feedData("article").apply { post.id = 102 }), feed)
        render(article).findViewById<View>(R.id.cheer_button).performClick()

        assertTrue(ShellHarness.runUntil {
            // Passes once member id 1 appears among the cheering member ids of post 102.
            stub.record("posts", 102).getAsJsonArray("cheer_member_ids").any { it.asLong == 1L }
        })
    }

    @Test
    fun theCardNumberIsGroupedInFours()
    {
        val model = CreditCardModel()
        val form = CreditCardComposite(model)
        form.createView(MBApplication.getMainActivity().layoutInflater, parent)
        form.renderAndPopulate()

        val fields = ArrayList<EditText>()
        collectEditTexts(form.rootView, fields)
        // Name, then the card number.
        fields[1].setText("4242424242424242")

        // The field shows the digits in groups of four separated by spaces, while the model keeps
        // only the digits.
        assertEquals("4242 4242 4242 4242", fields[1].text.toString())
        assertEquals("4242424242424242", model.cardNumber)
    }

    private fun collectEditTexts(view: View, into: MutableList<EditText>)
    {
        // A view is added before its children, so the fields are collected depth-first in layout
        // order, which the index 1 above relies on.
        if (view is EditText) into.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) collectEditTexts(view.getChildAt(i), into)
    }
}
