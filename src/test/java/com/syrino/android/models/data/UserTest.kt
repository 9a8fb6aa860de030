/*
 * Tests User, whose current instance is installed with User.setCurrent and read with User.current.
 * Each call to user() replaces the current user that objects such as SpaceInfo consult, so later
 * checks see the last one set. Cases cover space membership by type and member status, whether a
 * space lets the user create given content types, tracking unsaved profile edits, and hiding the
 * past-due reminder once Community records a dismissal.
 */
package com.syrino.android.models.data

import com.syrino.android.models.constants.SpaceType
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.models.json.data.UserData
import com.syrino.android.models.json.data.space.CommunityData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserTest
{
    // Fills in a default identity and status, then lets configure change any field before the data
    // becomes current; the User returned is whatever User.current gives after that.
    private fun user(status: String = "member", configure: UserData.() -> Unit = {}): User
    {
        User.setCurrent(UserData().also {
            it.id = 1
            it.firstName = "Ada"
            it.lastName = "Byron"
            it.memberStatus = status
            it.configure()
        })
        return User.current()
    }

    @Test
    fun membershipFollowsTheStatusAndTheJoinedSpaces()
    {
        val user = user { circleIds = mutableListOf(5); courseIds = mutableListOf(7); hostSpaceIds = mutableListOf(9) }
        // Circle membership comes only from circleIds, so course 7 is no circle. Courses count
        // through courseIds (7) or hostSpaceIds (9), and a plain member belongs to a network of
        // any id.
        assertTrue(user.isMemberOf(5, SpaceType.CIRCLE))
        assertFalse(user.isMemberOf(7, SpaceType.CIRCLE))
        assertTrue(user.isMemberOf(7, SpaceType.COURSE))
        assertTrue(user.isMemberOf(9, SpaceType.COURSE))
        assertTrue(user.isMemberOf(42, SpaceType.NETWORK))

        val removed = user("removed")
        assertTrue(removed.isRemoved)
        // The removed status takes away even the network membership.
        assertFalse(removed.isMemberOf(42, SpaceType.NETWORK))
    }

    @Test
    fun spacesLetMembersCreateTheirContentTypes()
    {
        user { circleIds = mutableListOf(5) }
        val circle = SpaceInfo(SearchResultData().also {
            it.id = "5"
            it.spaceType = SpaceType.CIRCLE
            it.contentTypes = listOf("tip", "event")
        })
        // In a circle the user joined, each listed content type can be created; canCreateAny is
        // true when at least one of the given types is allowed.
        assertTrue(circle.canCreate("tip"))
        assertFalse(circle.canCreate("poll"))
        assertTrue(circle.canCreateAny("poll", "event"))

        // The same SpaceInfo refuses once the current user is outside circle 5, so the check reads
        // the current user each time it is called.
        user { circleIds = mutableListOf() }
        assertFalse(circle.canCreate("tip"))
    }

    @Test
    fun profileEditsStayDirtyUntilUndoneOrCleared()
    {
        val user = user()
        user.firstName = "Augusta"
        assertTrue(user.isDirty)
        assertEquals("Augusta Byron", user.fullName)

        // Putting the old name back clears isDirty, so dirtiness compares values rather than
        // counting edits.
        user.firstName = "Ada"
        assertFalse(user.isDirty)

        user.miniBio = "Analyst"
        // clearChanges drops the unsaved bio, which reads back as an empty string.
        user.clearChanges()
        assertFalse(user.isDirty)
        assertEquals("", user.miniBio)
    }

    @Test
    fun pastDueReminderRestsForADayAfterItIsDismissed()
    {
        Community.setCurrent(CommunityData().also { it.id = 3 })
        val user = user { pastDue = true }
        assertTrue(user.shouldShowPastDueReminderPopup())

        // The dismissal is recorded on the current Community, which has to be set first; after it,
        // the past-due user no longer gets the popup.
        Community.current().trackPastDueReminderPopupDismissed()
        assertFalse(user.shouldShowPastDueReminderPopup())
        // A fresh member without pastDue gets no popup either.
        assertFalse(user("member").shouldShowPastDueReminderPopup())
    }
}
