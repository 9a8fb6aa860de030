package com.syrino.android.models.data

import com.syrino.android.models.json.data.CourseContentTinyData
import com.syrino.android.models.json.data.PostData

/**
 * A course as the signed-in user stands in it: its table of contents, the lessons completed and
 * locked, and the lesson to continue with.
 */
class CourseState @JvmOverloads constructor(
    var spaceInfo: SpaceInfo,
    courseContentPosts: List<CourseContentTinyData> = emptyList(),
    private var completedIds: MutableSet<Long> = mutableSetOf(),
    private var lockedIds: Set<Long> = emptySet(),
    private var currentPost: PostData? = null)
{
    var courseContentPosts: List<CourseContentTinyData> = courseContentPosts
        private set
    var courseContent: CourseContent = CourseContent(courseContentPosts)
        private set

    /** Takes a fresh fetch in place, so a screen that holds this state (a table of contents) shows it. */
    fun update(spaceInfo: SpaceInfo, posts: List<CourseContentTinyData>, completedIds: Set<Long>, lockedIds: Set<Long>, currentPost: PostData?)
    {
        this.spaceInfo = spaceInfo
        courseContentPosts = posts
        courseContent = CourseContent(posts)
        this.completedIds = completedIds.toMutableSet()
        this.lockedIds = lockedIds
        this.currentPost = currentPost
    }

    val currentPostId: Long
        get() = currentPost?.id ?: 0
    val currentPostTitle: String
        get() = currentPost?.title ?: ""
    val currentPostLink: String
        get() = currentPost?.link ?: ""
    val currentPostImageUrl: String
        get() = currentPost?.imageUrl ?: ""
    val currentPostVideoFlag: Boolean
        get() = currentPost?.completionCriteria?.contains("video") ?: false
    /** The section the current lesson sits in, else the course's name. */
    val currentPostContextTitle: String
        get() = courseContentPosts.firstOrNull { it.id == currentPost?.let { post -> contentItem(post.id)?.parentId } }?.title
            ?: spaceInfo.spaceTitle

    private fun contentItem(postId: Long) = courseContentPosts.firstOrNull { it.id == postId }

    fun isCurrentPostEmpty(): Boolean = (currentPost?.id ?: 0L) == 0L

    fun isCompleted(postId: Long): Boolean = completedIds.contains(postId)

    fun markCompleted(postId: Long, isCompleted: Boolean)
    {
        if (isCompleted) completedIds.add(postId) else completedIds.remove(postId)
    }

    /** Every lesson done; sections and the overview do not count. */
    fun isCourseCompleted(): Boolean
    {
        val lessons = courseContentPosts.filter { it.isLesson }
        return lessons.isNotEmpty() && lessons.all { isCompleted(it.id) }
    }

    fun isLocked(postId: Long): Boolean = lockedIds.contains(postId)

    fun isPreviewEnabled(postId: Long): Boolean = courseContent.isPreviewEnabled(postId)
}
