/*
 * Holds a course's table-of-contents items in two forms: the flat list it was given, and a list of
 * top-level items with lessons nested under the section directly before them. Building the nested
 * form clears and refills each item's nestedLessons, so the items the caller passed in are
 * changed. Display helpers work out how many rows to show for each viewing mode, with partial
 * modes capped at 20, and whether a post is last or carries "see more". toggleExpansion flips a
 * section's expanded state and reports the row range of its children, counting rows the same way
 * as indexOfDisplayedPost.
 */
package com.syrino.android.models.data

import com.syrino.android.models.constants.TableOfContentsViewingMode
import com.syrino.android.models.json.data.CourseContentTinyData
import kotlin.math.min

/**
 * In partial views, at most this many flat items are shown. A list longer than this gets a "see
 * more" entry.
 */
private const val MAX_PREVIEW_ITEMS_COUNT = 20

class CourseContent(flatList: List<CourseContentTinyData>)
{
    private val itemCount: Int
    private val flatItems: List<CourseContentTinyData>
    val topLevelItems: List<CourseContentTinyData>

    init
    {
        flatItems = flatList
        itemCount = flatList.size
        topLevelItems = populateNestedPostData(flatList)
    }

    val flatItemsList: List<CourseContentTinyData>
        get() = flatItems

    // Lessons directly following a section with that section as parent are nested under it
    private fun populateNestedPostData(flatList: List<CourseContentTinyData>): List<CourseContentTinyData>
    {
        val topLevelItems: MutableList<CourseContentTinyData> = ArrayList()
        var curSectionPost: CourseContentTinyData? = CourseContentTinyData()
        var isInsideOfSection = false
        if (!flatList.isEmpty())
        {
            for (curPost in flatList)
            {
                // Clearing first means the same items can be passed in again without their
                // children being added twice.
                curPost.nestedLessons.clear()
                // Example: the flat list is [S1 (section), L1 (parent S1), L2 (parent S1), L3
                // (parent 99)]. S1 ends up holding L1 and L2, and L3 becomes a top-level item. A
                // nested lesson does not end the run of the current section.
                if (isInsideOfSection && curSectionPost!!.id == curPost.parentId)
                {
                    curSectionPost.nestedLessons.add(curPost)
                    continue
                }

                topLevelItems.add(curPost)
                if (curPost.isSection)
                {
                    curSectionPost = curPost
                    isInsideOfSection = true
                }
                else
                {
                    // Any top-level item that is not a section ends the run. A later lesson whose
                    // parent is the earlier section then stays at the top level.
                    isInsideOfSection = false
                }
            }
        }

        return topLevelItems.toList()
    }

    /**
     * Counts visible items in the flat list, nested lessons included.
     */
    private fun countVisibleItems(): Int =
        flatItems.filter { it.isVisible }.size

    fun shouldDisplaySeeMoreInPartialView(): Boolean
    {
        return itemCount > MAX_PREVIEW_ITEMS_COUNT
    }

    fun shouldDisplaySeeMoreForItem(postId: Long): Boolean
    {
        return if (!shouldDisplaySeeMoreInPartialView())
        {
            false
        }
        else
        {
            // When there are more than 20 items, only the 20th flat item (index 19) carries "see
            // more".
            flatItems[MAX_PREVIEW_ITEMS_COUNT - 1].id == postId
        }
    }

    fun totalNumberOfItemsToDisplay(viewingMode: Int, shouldDisplayCurrentProgress: Boolean): Int =
        when
        {
            // Empty content with no progress row still counts as one row.
            isEmpty && !shouldDisplayCurrentProgress -> 1
            // For example, 35 items give 20 rows in a partial mode, and 7 items give 7 rows.
            TableOfContentsViewingMode.isAnyPartial(viewingMode) -> min(itemCount, MAX_PREVIEW_ITEMS_COUNT)
            TableOfContentsViewingMode.isFull(viewingMode) -> countVisibleItems()
            else -> itemCount
        }

    fun getPostChildren(postId: Long): List<CourseContentTinyData>
    {
        val postTinyData = topLevelItems.firstOrNull { it.id == postId }
        return postTinyData?.nestedLessons ?: emptyList()
    }

    fun toggleExpansion(post: CourseContentTinyData): AnimationResult
    {
        if (!post.hasChildren())
        {
            return noAnimationResult()
        }

        val willExpand = !post.isExpanded
        // The index is taken before the toggle. The post's own row does not depend on its
        // expansion, and its children occupy the rows right after it.
        val firstChildIndex = indexOfDisplayedPost(post.id) + 1

        post.toggleExpansion()
        // Example: the post is at displayed row 3 and childrenCount is 4, so the range is 4..7.
        // isAddition is true when those rows are appearing.
        val lastChildIndex = firstChildIndex + post.childrenCount - 1
        return AnimationResult(willExpand, IntRange(firstChildIndex, lastChildIndex))
    }

    val isEmpty: Boolean
        get() = topLevelItems.isEmpty()

    fun isPreviewEnabled(postId: Long): Boolean
    {
        val item = flatItems.firstOrNull { it.id == postId}
        return item?.previewEnabled ?: false
    }

    fun isLastDisplayedItem(viewingMode: Int, postId: Long, shouldDisplayCurrentProgress: Boolean): Boolean =
        flatItems[totalNumberOfItemsToDisplay(viewingMode, shouldDisplayCurrentProgress) - 1].id == postId

    /**
     * A top-level item gets a bottom margin unless it is expanded and has children. The last
     * nested lesson of a section always gets one. Middle lessons and ids that are not found get
     * none.
     */
    fun shouldHaveBottomMargin(postId: Long): Boolean
    {
        for (topLevelPost in topLevelItems)
        {
            if (topLevelPost.id == postId)
            {
                return !(topLevelPost.nestedLessons.isNotEmpty() && topLevelPost.isExpanded)
            }
            if (topLevelPost.nestedLessons.isNotEmpty() && topLevelPost.nestedLessons.last()
                    .id == postId)
            {
                return true
            }
        }
        return false
    }

    /**
     * Counts displayed rows. A collapsed section is one row, and an expanded section is one row
     * plus one per nested lesson. Returns -1 when the id is not among these rows.
     */
    private fun indexOfDisplayedPost(postId: Long): Int
    {
        var i = 0
        for (topLevelPost in topLevelItems)
        {
            if (topLevelPost.id == postId)
            {
                return i
            }
            i++
            if (topLevelPost.isExpanded)
            {
                for (nestedPost in topLevelPost.nestedLessons)
                {
                    if (nestedPost.id == postId)
                    {
                        return i
                    }
                    i++
                }
            }
        }
        return -1
    }

    private fun noAnimationResult(): AnimationResult =
        AnimationResult(false, IntRange.EMPTY)

    /**
     * positionRange holds indices of displayed rows. It is empty when nothing should animate.
     */
    data class AnimationResult(val isAddition: Boolean, val positionRange: IntRange)
}
