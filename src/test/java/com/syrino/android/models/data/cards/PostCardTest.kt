/*
 * Checks PostCard.create, which wraps a FeedCard made from FeedData and picks a card subclass from
 * the post's postType, from pollType for polls, and from the feed's cardType. The card helper
 * stamps the given types and a cheer count of 4 onto the PostData, so each test compares the class
 * chosen and the values carried over.
 */
package com.syrino.android.models.data.cards

import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.json.data.EventData
import com.syrino.android.models.json.data.FeedData
import com.syrino.android.models.json.data.PostData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostCardTest
{
    private fun card(postType: String, pollType: String = "", cardType: String = "", post: PostData = PostData()) =
        PostCard.create(FeedCard(FeedData().also {
            it.cardType = cardType
            // The caller's PostData is used as is, so a subclass such as EventData reaches the
            // factory with the types set on it.
            it.post = post.also { p ->
                p.postType = postType
                p.pollType = pollType
                p.cheerCount = 4
            }
        }))

    @Test
    fun createPicksTheCardForThePostType()
    {
        assertEquals(QuickPostCard::class.java, card("tip").javaClass)
        assertEquals(ArticleCard::class.java, card("article").javaClass)
        // Both article and introduction posts get ArticleCard.
        assertEquals(ArticleCard::class.java, card("introduction").javaClass)
        // The event case passes an EventData post.
        assertEquals(EventCard::class.java, card("event", post = EventData()).javaClass)
        // Polls are split by pollType: swipe, continuous and percentage each map to their own card
        // class.
        assertEquals(PollMultipleChoiceCard::class.java, card("poll", "swipe").javaClass)
        assertEquals(PollHotColdCard::class.java, card("poll", "continuous").javaClass)
        assertEquals(PollPercentageCard::class.java, card("poll", "percentage").javaClass)
    }

    @Test
    fun unknownTypesFallBackToAPlainPostCardWithItsCounts()
    {
        // A poll type with no card of its own, here ranking, falls back to the base PostCard,
        // which still exposes the post's cheer count of 4.
        val plain = card("poll", "ranking")
        assertEquals(PostCard::class.java, plain.javaClass)
        assertEquals(4, plain.cheerCount)
        // Prompt rows are the adapters' (advertisement, discovery): as posts they fall back too.
        assertEquals(PostCard::class.java, card("tip", cardType = "discovery_prompt").javaClass)
    }

    @Test
    fun aPostNeverEditedShowsWhenItWasPostedAndOneEditedLaterWhenItWasUpdated()
    {
        val post = PostData().apply { createdAt = "2025-12-01T10:00:00Z" }
        // createdOrEditedAt gives createdAt while lastEditedAt is unset, and lastEditedAt once it
        // is set.
        assertEquals("2025-12-01T10:00:00Z", card("tip", post = post).createdOrEditedAt)
        post.lastEditedAt = "2025-12-01T10:10:00Z"
        assertEquals("2025-12-01T10:10:00Z", card("tip", post = post).createdOrEditedAt)
    }
}
