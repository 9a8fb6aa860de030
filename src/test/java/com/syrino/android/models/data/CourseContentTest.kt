/*
 * Exercises CourseContent, which turns a flat list of course items into top-level rows with
 * lessons nested under their section, counts the rows each table-of-contents viewing mode shows,
 * and folds or unfolds sections. Each test builds its course with course(), which assembles items
 * made by item(). It then queries and changes that one CourseContent, so each toggleExpansion call
 * sees the folding state left by the call before it. Folding returns the row range to animate and
 * whether rows were added or removed.
 */
package com.syrino.android.models.data

import com.syrino.android.models.constants.TableOfContentsViewingMode
import com.syrino.android.models.json.data.CourseContentTinyData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CourseContentTest
{
    // Fields are set on a blank CourseContentTinyData; parentId 0 is used for items that sit at
    // the top level.
    private fun item(id: Long, type: String, parentId: Long = 0, visible: Boolean = true) =
        CourseContentTinyData().also {
            it.id = id
            it.type = type
            it.parentId = parentId
            it.isVisible = visible
        }

    // Section 1 with lessons 2 and 3, lesson 4 on its own, then lesson 5 of section 1 after the run broke.
    private fun course() = CourseContent(listOf(
        item(1, "section"), item(2, "lesson", 1), item(3, "lesson", 1, visible = false),
        item(4, "lesson"), item(5, "lesson", 1)))

    @Test
    fun nestsOnlyTheLessonsDirectlyAfterTheirSection()
    {
        val content = course()
        // Lesson 5 names section 1 as its parent but comes after lesson 4, so it stays at the top
        // level: only the unbroken run of lessons right after a section is nested.
        assertEquals(listOf(1L, 4L, 5L), content.topLevelItems.map { it.id })
        // The hidden lesson 3 is still nested, so visibility plays no part in building children.
        assertEquals(listOf(2L, 3L), content.getPostChildren(1).map { it.id })
        assertTrue(content.getPostChildren(4).isEmpty())
        // Building again from the same objects does not duplicate the lessons.
        assertEquals(2, CourseContent(content.flatItemsList).getPostChildren(1).size)
    }

    @Test
    fun countsTheRowsForEachViewingMode()
    {
        val content = course()
        // For the same five items with lesson 3 hidden, PARTIAL counts 5 rows and FULL counts 4.
        assertEquals(5, content.totalNumberOfItemsToDisplay(TableOfContentsViewingMode.PARTIAL, false))
        assertEquals(4, content.totalNumberOfItemsToDisplay(TableOfContentsViewingMode.FULL, false))
        // An empty course still counts one row unless the second argument is true, and then it
        // counts none.
        assertEquals(1, CourseContent(emptyList()).totalNumberOfItemsToDisplay(TableOfContentsViewingMode.FULL, false))
        assertEquals(0, CourseContent(emptyList()).totalNumberOfItemsToDisplay(TableOfContentsViewingMode.FULL, true))

        val long = CourseContent((1L..35L).map { item(it, "lesson") })
        // With 35 top-level lessons, PARTIAL_PREVIEW caps the count at 20, and
        // shouldDisplaySeeMoreForItem is true for position 20.
        assertEquals(20, long.totalNumberOfItemsToDisplay(TableOfContentsViewingMode.PARTIAL_PREVIEW, false))
        assertTrue(long.shouldDisplaySeeMoreForItem(20))
        // The five-item course does not call for see-more in the partial view.
        assertFalse(content.shouldDisplaySeeMoreInPartialView())
    }

    @Test
    fun foldingASectionHidesAndAnimatesTheRowsOfItsLessons()
    {
        val content = course()
        val section = content.topLevelItems.first()

        // The section sits at row 0, so folding it reports a removal of rows 1 and 2, where
        // lessons 2 and 3 were; afterwards FULL counts 3 rows.
        val collapsed = content.toggleExpansion(section)
        assertFalse(collapsed.isAddition)
        assertEquals(1..2, collapsed.positionRange)
        assertEquals(3, content.totalNumberOfItemsToDisplay(TableOfContentsViewingMode.FULL, false))
        // The bottom margin follows the folding: row 1 has it while the section is folded, and
        // after unfolding it is row 3 that has it, not row 1.
        assertTrue(content.shouldHaveBottomMargin(1))

        // Toggling the same section again reports an addition over the same range 1..2, and FULL
        // then counts 5.
        val expanded = content.toggleExpansion(section)
        assertTrue(expanded.isAddition)
        assertEquals(1..2, expanded.positionRange)
        assertEquals(5, content.totalNumberOfItemsToDisplay(TableOfContentsViewingMode.FULL, false))
        assertFalse(content.shouldHaveBottomMargin(1))
        assertTrue(content.shouldHaveBottomMargin(3))
        // Lesson 4 has no children, so toggling it gives an empty range and nothing to animate.
        assertTrue(content.toggleExpansion(content.topLevelItems[1]).positionRange.isEmpty())
    }
}
