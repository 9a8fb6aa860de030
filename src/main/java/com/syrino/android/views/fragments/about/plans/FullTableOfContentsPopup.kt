/*
 * Popup showing a course's complete table of contents, under a title with the course name. Only
 * the course id travels in the arguments. The state itself is looked up in CourseHelper lazily, on
 * first use in onSetupComponents, so it must be held there when the popup's view is built. A
 * TableOfContentsDriver then fills the composite from that state.
 */
package com.syrino.android.views.fragments.about.plans

import com.syrino.android.models.component.composite.TableOfContentsModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.constants.TableOfContentsViewingMode
import com.syrino.android.models.data.CourseState
import com.syrino.android.presenters.utils.CourseHelper
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.composite.TableOfContentsComposite
import com.syrino.android.views.component.composite.TableOfContentsDriver
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.PopupNavigation

/**
 * The whole table of contents of a course (a preview for non-members), from its partial view. The
 * course's state is the one CourseHelper holds.
 */
@PopupNavigation
class FullTableOfContentsPopup : FullComponentFragment()
{
    /**
     * Falls back to id 0 when no course_id argument is set.
     */
    private val courseState: CourseState by lazy { CourseHelper.getState(getArgumentSafe("course_id", 0L)) }
    private val tableOfContents = TableOfContentsComposite(TableOfContentsModel())

    /**
     * With false the table of contents is placed straight in the body and gets the remaining
     * height, with no outer ScrollView.
     */
    override fun canBodyScroll(): Boolean = false

    override fun onSetupComponents()
    {
        val space = courseState.spaceInfo
        val titleModel = TitleModel.createFor(this).setColorStyle(1)
        titleModel.setTitle(space.spaceTitle) {}
        TitleComponent(titleModel).attachToFragment(this)

        addBodyComponent(tableOfContents)
        // Current progress is hidden; members get the full view, others the preview.
        TableOfContentsDriver(courseState, tableOfContents)
            .setShowCurrentProgress(false)
            .setViewingMode(if (space.isMember) TableOfContentsViewingMode.FULL else TableOfContentsViewingMode.FULL_PREVIEW)
            .populateData()
        // Runs after populateData so the composite is drawn with the driver's data.
        renderAndPopulate()
    }

    companion object
    {
        @JvmStatic
        fun createForCourse(courseState: CourseState): FullTableOfContentsPopup =
            FullTableOfContentsPopup().also { HackUtil.attachFragmentArg(it, "course_id", courseState.spaceInfo.spaceId) }
    }
}
