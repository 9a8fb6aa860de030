/*
 * Keeps per-course data in three process-wide collections keyed by course or space id, which every
 * method here reads or writes. fetchAllCourseData chains the space, contents and progress
 * requests, each one started from the previous one's success, and stores the results before
 * calling back. getState creates an empty CourseState on first use, so the query and text methods
 * can run before any fetch and answer from that empty state. markProgress writes only a lesson's
 * completion, and only into a state that already exists.
 */
package com.syrino.android.presenters.utils

import android.content.Intent
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.data.CourseState
import com.syrino.android.models.data.FeedCard
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.data.Tag
import com.syrino.android.models.json.data.CourseContentTinyData
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.PostData
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.views.fragments.MBFragment
import timber.log.Timber
import java.util.Date

/**
 * Courses as the member stands in them: each course's state (contents, completed and locked
 * lessons, the lesson to continue with), fetched together and kept by course id; marking lesson
 * progress; the "new coursework" flags that Pusher raises; and the texts of the course cards.
 */
object CourseHelper
{
    /** The member's progress in a course, as the backend answers it. */
    class CourseProgressData
    {
        // Gson builds this class through its no-argument constructor, so a key missing from the
        // answer keeps the empty default instead of becoming null.
        @SerializedName("completed_ids") var completedIds: List<Long> = emptyList()
        @SerializedName("locked_ids") var lockedIds: List<Long> = emptyList()
        // Keys are post ids as text, which is why getPostUnlockDate looks up postId.toString().
        @SerializedName("unlock_dates") var unlockDates: Map<String, Date> = emptyMap()
        // Handed to CourseState.update as the lesson to continue with; null when the answer has
        // none.
        @SerializedName("current_post") var currentPost: PostData? = null
    }

    // An entry is created on the first getState and then updated in place by each fetch, so a held
    // CourseState sees later fetches; nothing here removes entries.
    private val states = HashMap<Long, CourseState>()
    // Replaced whole on each fetch of the course; a course not fetched yet has no entry, so
    // getPostUnlockDate gives null for it.
    private val unlockDates = HashMap<Long, Map<String, Date>>()
    // A set, so raising the flag twice keeps one entry, and removing an absent id does nothing.
    private val newCoursework = HashSet<Long>()

    /** The course's state, one object per course that each fetch updates; before the first, empty in the current network. */
    @JvmStatic
    fun getState(courseId: Long): CourseState = states.getOrPut(courseId) { CourseState(SpaceInfo.createFromCurrentNetwork()) }

    // Goes through getState, so asking about a course never fetched creates its empty state.
    @JvmStatic
    fun isCompleted(courseId: Long, postId: Long): Boolean = getState(courseId).isCompleted(postId)

    @JvmStatic
    fun isLocked(courseId: Long, postId: Long): Boolean = getState(courseId).isLocked(postId)

    @JvmStatic
    fun getPostUnlockDate(courseId: Long, postId: Long): Date? = unlockDates[courseId]?.get(postId.toString())

    //region New coursework
    @JvmStatic
    fun hasNewCoursework(spaceId: Long): Boolean = newCoursework.contains(spaceId)

    @JvmStatic
    fun setHasNewCoursework(spaceId: Long, hasNew: Boolean)
    {
        if (hasNew) newCoursework.add(spaceId) else newCoursework.remove(spaceId)
    }

    @JvmStatic
    fun clearHasNewCourseworkFlag(space: SpaceInfo) = setHasNewCoursework(space.spaceId, false)
    //endregion

    //region Fetching
    /** The course space, its contents and the member's progress, then the state is kept. */
    @JvmStatic
    fun fetchAllCourseData(handler: SubscriptionHandler?, spaceId: Long,
                           onCompleted: (SpaceInfo, List<CourseContentTinyData>, CourseProgressData) -> Unit,
                           onException: MNConsumer<CommandError>)
    {
        // Without a handler, a new anonymous SubscriptionHandler carries the three requests; the
        // interface has no members, so an empty object satisfies it.
        val subscriber = handler ?: object : SubscriptionHandler {}
        // A class literal can't carry ListData's type argument, so the parameterized Type is built
        // for Gson to read the items as CourseContentTinyData.
        val contentsType = TypeToken.getParameterized(ListData::class.java, CourseContentTinyData::class.java).type
        // A failure at any of the three steps goes to onException, the later requests aren't sent,
        // and nothing is stored.
        NetworkPresenter.getSpace(subscriber, spaceId, null, null, { spaceData ->
            val space = SpaceInfo(spaceData)
            NetworkPresenter.request(subscriber, "GET", "spaces/$spaceId/contents", null, contentsType,
                MNConsumer<ListData<CourseContentTinyData>> { contents ->
                    NetworkPresenter.request(subscriber, "GET", "spaces/$spaceId/progress", null, CourseProgressData::class.java,
                        MNConsumer<CourseProgressData> { progress ->
                            getState(spaceId).update(space, contents.items, progress.completedIds.toSet(),
                                                     progress.lockedIds.toSet(), progress.currentPost)
                            // Stored together with the state update and before onCompleted, so the
                            // callback already sees the new state and unlock dates.
                            unlockDates[spaceId] = progress.unlockDates
                            onCompleted(space, contents.items, progress)
                        }, onException)
                }, onException)
        }, onException)
    }

    /** Back in the app: a course with new coursework is fetched again for the screen on top. */
    @JvmStatic
    fun refreshCourseAfterAppResume(fragment: MBFragment, space: SpaceInfo)
    {
        // Nothing happens for a non-course space or one without the flag; the flag is left set
        // here.
        if (!space.isCourse || !hasNewCoursework(space.spaceId)) return
        // Success hands the fragment an empty return Intent; a failure is only logged.
        fetchAllCourseData(fragment, space.spaceId, { _, _, _ -> fragment.deliverReturnIntent(Intent()) },
                           { Timber.w("Course refresh failed: ${it.message}") })
    }

    @JvmStatic
    fun refreshCourseAfterAppResume(fragment: MBFragment, tag: Tag)
    {
        // Only a course already kept in states is refreshed, so getState can't create an empty
        // state for an unknown tag; the space comes from that kept state.
        if (states.containsKey(tag.id)) refreshCourseAfterAppResume(fragment, getState(tag.id).spaceInfo)
    }
    //endregion

    //region Progress and navigation
    /** Marks the lesson "viewed" or "completed"; the course's state takes it on success. */
    @JvmStatic
    fun markProgress(handler: SubscriptionHandler, courseId: Long, postId: Long, status: String,
                     onSuccess: MNAction, onError: MNConsumer<CommandError>)
    {
        // The answer body isn't read, hence Any; on error, onError runs and the local state is
        // unchanged.
        NetworkPresenter.request(handler, "POST", "spaces/$courseId/progress", mapOf("post_id" to postId, "status" to status),
                                 Any::class.java,
                                 MNConsumer<Any> {
                                     // Only "completed" changes the local state, and only for a
                                     // course already kept; "viewed" just calls onSuccess.
                                     if (status == "completed") states[courseId]?.markCompleted(postId, true)
                                     MNCallback.safeInvoke(onSuccess)
                                 }, onError)
    }

    /** Opens a lesson of the course (any prompt type opens in the post's detail). */
    @JvmStatic
    fun handleCourseworkNavigation(courseId: Long, postId: Long, promptType: String?, onSuccess: MNAction, onError: MNConsumer<CommandError>)
    {
        // promptType is only logged; every prompt type takes the same path to the post.
        Timber.d("Opening coursework $postId ($promptType) of course $courseId")
        ContentController.selectPostId(postId)
            .withSpinner(true)
            .withSuccessHandler(onSuccess)
            .withErrorHandler(onError)
            .go()
    }
    //endregion

    //region Texts
    @JvmStatic
    fun getHeaderTitle(card: FeedCard): String = getState(card.courseId).spaceInfo.spaceTitle

    // Cases are tried in order: a host always gets the host subtitle. After completing
    // card.postId, a next post id of 12 gives "up next" with its title, while an id of 0 gives
    // course_completed; an unfinished lesson gets the mark-complete prompt with the singular
    // lesson name.
    @JvmStatic
    fun getActionCardTitle(courseId: Long, card: FeedCard, nextPost: PostData): String = when
    {
        getState(courseId).spaceInfo.isHost -> R.string.host_completion_subtitle.getString()
        isCompleted(courseId, card.postId) && nextPost.id != 0L -> R.string.up_next_template.getStringTemplate(nextPost.title)
        isCompleted(courseId, card.postId) -> R.string.course_completed.getString()
        else -> R.string.mark_lesson_complete_template.getStringTemplate(getLessonSiloName(courseId, StringUtil.SiloPart.SINGULAR))
    }

    @JvmStatic
    fun getActionCardButtonText(courseId: Long, post: PostData): String =
        if (isCompleted(courseId, post.id)) R.string.completed.getString() else R.string.mark_complete.getString()

    // The whole course done puts the singular lesson name in the message; otherwise the promise of
    // more material uses the plural.
    @JvmStatic
    fun getNavigationCardCompletionMessage(courseId: Long, post: PostData): String =
        if (getState(courseId).isCourseCompleted())
            R.string.you_completed_every_lesson_template.getStringTemplate(getLessonSiloName(courseId, StringUtil.SiloPart.SINGULAR))
        else R.string.notify_as_soon_material_available_template.getStringTemplate(getLessonSiloName(courseId, StringUtil.SiloPart.PLURAL))

    @JvmStatic
    fun getInstructorSiloName(courseId: Long, part: StringUtil.SiloPart): String = siloName(R.string.silo_instructor, part)

    @JvmStatic
    fun getLessonSiloName(courseId: Long, part: StringUtil.SiloPart): String = siloName(R.string.silo_lesson, part)

    @JvmStatic
    fun getCourseContentSiloName(courseId: Long, part: StringUtil.SiloPart): String = siloName(R.string.silo_course_content, part)

    // All three silo names come from the app's strings, with StringUtil.getSiloPart choosing the
    // singular or plural part.
    private fun siloName(silo: Int, part: StringUtil.SiloPart) = StringUtil.getSiloPart(silo.getString(), part)
    //endregion
}
