/*
 * Drives a table-of-contents composite from a CourseState. The chainable setters store a viewing
 * mode, progress visibility, last-item margin and background style. populateData then reads them
 * to fill the composite's model: item count, progress button and see-more state. It also registers
 * a pre-render listener, which the composite calls per row so bindMenuItem can fill that row from
 * the course content's flat item list. Clicks go to web or deep-link navigation,
 * ContentController, CourseHelper or popups depending on the mode, with isNavigating raised before
 * each navigation and cleared by its callbacks.
 */
package com.syrino.android.views.component.composite

import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.component.generic.MenuItemModel
import com.syrino.android.models.constants.TableOfContentsViewingMode
import com.syrino.android.models.data.CourseContent
import com.syrino.android.models.data.CourseState
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.json.data.CourseContentTinyData
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.models.utils.UrlUtil
import com.syrino.android.models.view.BadgeModel
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.link.DeepLinkManager
import com.syrino.android.presenters.link.DeepLinkResult
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.utils.CourseHelper
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.MenuItemComponent
import com.syrino.android.views.component.generic.ProgressButtonComponent
import com.syrino.android.views.dialogs.LoadingDialog
import com.syrino.android.views.fragments.WebUiNavigator
import com.syrino.android.views.fragments.about.plans.FullTableOfContentsPopup
import com.syrino.android.views.utils.DialogHelper

import timber.log.Timber

/**
 * This class is responsible for managing the updates to a [TableOfContentsComposite].
 *
 * @param courseState The [CourseState] to draw data from.
 * @param tableOfContentsComposite The [TableOfContentsComposite] to update.
 */
class TableOfContentsDriver(
    private val courseState: CourseState,
    private val tableOfContentsComposite: TableOfContentsComposite
) {
    /**
     * When true, the row that is last displayed, and the coming-soon placeholder, get a bottom
     * margin of zero.
     */
    private var removeLastItemMargin = false
    /**
     * A TableOfContentsViewingMode constant that decides how positions map to items, whether
     * completion, lock and expansion styling apply, and where a click leads.
     */
    private var viewingMode: Int = TableOfContentsViewingMode.FULL
    /**
     * Raised when navigation or an expansion toggle starts and lowered by every success and error
     * callback; only onToggleExpansion reads it, returning early while it is true.
     */
    private var isNavigating: Boolean = false
    private var backgroundStyle: Int = TableOfContentsComposite.Companion.BackgroundStyle.NONE
    /**
     * Feeds both the item count and the composite model; when false and the course has no posts,
     * each row is bound as a coming-soon placeholder.
     */
    private var showCurrentProgress: Boolean = true

    /**
     * Read from courseState on every access, so these three properties follow the current state
     * rather than a copy taken at construction.
     */
    private val spaceInfo: SpaceInfo
        get() = courseState.spaceInfo

    private val courseId: Long
        get() = spaceInfo.spaceId

    private val courseContent: CourseContent
        get() = courseState.courseContent

    /**
     * Setters only take effect once this runs again. With rerender false it only updates the model
     * and listeners; with true it also asks the composite to renderAndPopulate.
     */
    fun populateData(rerender: Boolean = false) {
        tableOfContentsComposite.apply {
            setBackgroundStyle(this@TableOfContentsDriver.backgroundStyle)
            setOnItemPreRenderListener { component, position -> onItemPreRender(component, position) }

            model.apply {
                // The count depends on both viewingMode and showCurrentProgress, so changing
                // either without calling populateData leaves the old count.
                itemCount = courseContent.totalNumberOfItemsToDisplay(
                    viewingMode,
                    this@TableOfContentsDriver.showCurrentProgress
                )
            }
        }

        populateProgressButton()

        // See-more is only offered in partial modes. Otherwise it is set to false explicitly, so a
        // value from an earlier partial populate does not carry over.
        if (TableOfContentsViewingMode.isAnyPartial(viewingMode)) {
            tableOfContentsComposite.apply {
                setSeeMoreClickListener { onSeeMoreClicked(it) }
                model.apply {
                    showSeeMore = courseContent.shouldDisplaySeeMoreInPartialView()
                }
            }
        } else {
            tableOfContentsComposite.model.showSeeMore = false
        }

        if (rerender) {
            tableOfContentsComposite.renderAndPopulate()
        }
    }

    /**
     * Called by the composite for each row before it is drawn, with the row position.
     */
    private fun onItemPreRender(component: MenuItemComponent, position: Int) {
        // With no posts and progress hidden, the placeholder is bound and the list lookup below is
        // skipped entirely.
        if (courseState.courseContentPosts.isEmpty() && !showCurrentProgress) {
            showComingSoon(component)
            if (removeLastItemMargin) {
                component.withBottomMargin(0)
            }
            return
        }

        // In full mode a position counts only visible items: position 2 maps to the third item
        // whose isVisible is true, skipping hidden ones. Other modes index the flat list directly.
        // The position must be below the size of whichever list is used.
        val data = if (TableOfContentsViewingMode.isFull(viewingMode)) {
            courseContent
                .flatItemsList
                .filter { it.isVisible }[position]
        } else {
            courseContent
                .flatItemsList[position]
        }

        bindMenuItem(data, component)
    }

    private fun onSeeMoreClicked(button: ButtonComponent) {
        // Opens the full table of contents popup built from the same course state.
        FullTableOfContentsPopup.createForCourse(courseState).show()
    }

    /**
     * Each setter returns this for chaining; stored values are read at the next populateData or
     * row bind.
     */
    fun setShowCurrentProgress(showCurrentProgress: Boolean): TableOfContentsDriver {
        this.showCurrentProgress = showCurrentProgress

        return this
    }

    fun setViewingMode(mode: Int): TableOfContentsDriver {
        this.viewingMode = mode

        return this
    }

    fun setLastItemRemoveBottomMargin(removeMargin: Boolean): TableOfContentsDriver {
        this.removeLastItemMargin = removeMargin

        return this
    }

    fun setBackgroundStyle(style: Int): TableOfContentsDriver {
        backgroundStyle = style

        return this
    }

    private fun populateProgressButton() {
        val link = courseState.currentPostImageUrl
        val contextTitle: String
        var subTitle: String
        val progress = courseState.spaceInfo.overallCourseProgress
        val hasVideo = courseState.currentPostVideoFlag
        val style: Int
        val enabled: Boolean
        // There are three button states. REGULAR is in progress and the only clickable one.
        // COMPLETE means every lesson is completed. NO_CONTENT means there is no overview or no
        // current post.
        if (spaceInfo.hasOverviewId() && !courseState.isCurrentPostEmpty()) {
            // Completion is only considered when there is an overview and a current post; a
            // completed course shows COMPLETE even though a current post exists.
            if (courseState.isCourseCompleted()) {
                style = ProgressButtonComponent.Companion.Style.COMPLETE
                // The template is filled with the singular lesson silo name for this course.
                contextTitle = getStringTemplate(
                    R.string.you_completed_every_lesson_template,
                    CourseHelper.getLessonSiloName(courseId, StringUtil.SiloPart.SINGULAR)
                )
                subTitle = getStringTemplate(R.string.notify_you_when_more_material_available_template)
                enabled = false
            } else {
                style = ProgressButtonComponent.Companion.Style.REGULAR
                contextTitle = courseState.currentPostContextTitle
                subTitle = courseState.currentPostTitle
                enabled = true
            }
        } else {
            style = ProgressButtonComponent.Companion.Style.NO_CONTENT
            contextTitle = getString(R.string.coming_soon)
            subTitle = getStringTemplate(R.string.notify_as_soon_material_available_template)
            enabled = false
        }

        tableOfContentsComposite.apply {
            model.showCurrentProgress = this@TableOfContentsDriver.showCurrentProgress
            setProgressButtonStyle(style)
            // enabled is captured when the listener is registered, so a tap on a COMPLETE or
            // NO_CONTENT button returns without navigating.
            setProgressButtonClickListener { onProgressButtonClicked(enabled, it) }
            getProgressButtonModel().apply {
                setImageUrl(link)
                setTitle(contextTitle)
                setSubTitle(subTitle)
                setProgress(progress)
                setHasVideoIcon(hasVideo)

                // The arrow appears only in the REGULAR state, the one state that navigates.
                if (enabled) {
                    setRightIconArrow()
                } else {
                    clearRightIcon()
                }
            }
        }
    }

    /**
     * Marks the button busy. HTTP links open in the in-space web UI, and the button goes idle once
     * it opens or closes. Any other link goes to DeepLinkManager, whose result callback restores
     * idle and reports failures.
     */
    private fun onProgressButtonClicked(enabled: Boolean, component: ProgressButtonComponent) {
        if (!enabled) {
            return
        }

        component.model.markBusy()

        val postLink = courseState.currentPostLink
        if (UrlUtil.isHttpLink(postLink)) {
            WebUiNavigator.inSpace(spaceInfo)
                .custom(spaceInfo.groupManagementTitle, postLink)
                .show(
                    { markLinkOpened(component) },
                    { markLinkClosed(component) }
                )
        } else {
            val onDeepLinkResult = { result: DeepLinkResult ->
                onDeepLinkResult(component, result)
            }
            DeepLinkManager.handleLink(postLink, true, onDeepLinkResult)
        }
    }

    private fun markLinkOpened(component: ProgressButtonComponent) {
        component.model.markIdle()
    }

    private fun markLinkClosed(component: ProgressButtonComponent) {
        component.model.markIdle()
    }

    /**
     * Idle is restored before checking the outcome, so the button stops being busy whether or not
     * the link resolved.
     */
    private fun onDeepLinkResult(component: ProgressButtonComponent, result: DeepLinkResult) {
        component.model.markIdle()

        if (!result.isSuccess()) {
            // Failures are logged and the original error is shown in a dialog.
            Timber.d("Navigation Failure: %s", result.originalError.message)
            DialogHelper.showErrorDialog(result.originalError)
        }
    }

    /**
     * Style codes come from two checks, overview or section versus other, and completed in full
     * mode. A completed section in full mode gets 111, the same section in a partial mode 101, and
     * an incomplete lesson 10.
     */
    private fun bindMenuItem(data: CourseContentTinyData, component: MenuItemComponent) {
        component.apply {
            val itemStyle = if (data.isOverview || data.isSection) {
                if (courseState.isCompleted(data.id) && TableOfContentsViewingMode.isFull(viewingMode)) {
                    111
                } else {
                    101
                }
            } else {
                if (courseState.isCompleted(data.id) && TableOfContentsViewingMode.isFull(viewingMode)) {
                    11
                } else 10
            }
            setStyle(itemStyle, false)
            // Reset to 3 on every bind before the branches below may change it to 1 or 2.
            setLeftIconStyle(3)
            model.apply {
                if (TableOfContentsViewingMode.isFull(viewingMode)) {
                    // The indicator marks the current post only while it is not completed.
                    setLeftIndicatorVisible(courseState.currentPostId == data.id && !courseState.isCompleted(data.id))

                    // A completed overview skips this branch and falls through to the lock and
                    // clear checks below.
                    if (courseState.isCompleted(data.id) && !data.isOverview) {
                        setLeftIconStyle(1)

                        if (data.isSection) {
                            setLeftIconCompleteNonFilled()
                        } else {
                            setLeftIconCompleteFilled()
                        }
                    } else {
                        // Lock wins over type icons, and a locked section also switches to left
                        // icon style 2. Video is checked before lesson, so an item flagged as both
                        // shows the video icon.
                        if (courseState.isLocked(data.id)) {
                            if (data.isSection) {
                                setLeftIconStyle(2)
                            }
                            setLeftIconLock()
                        } else if (data.isOverview) {
                            clearLeftIcon()
                        } else if (data.isSection) {
                            clearLeftIcon()
                        } else if (data.isVideo) {
                            setLeftIconVideo()
                        } else if (data.isLesson) {
                            setLeftIconLesson()
                        }
                    }
                } else {
                    // Outside full mode, completion and lock are ignored and only lessons get an
                    // icon.
                    if (data.isLesson) {
                        if (data.isVideo) {
                            setLeftIconVideo()
                        } else {
                            setLeftIconLesson()
                        }
                    } else {
                        clearLeftIcon()
                    }
                }
            }
            model.title = data.title

            // Expansion arrows appear only in full mode for items with children; the up arrow is
            // faded while expanded.
            if (hasExpandableChildren(data)) {
                if (data.isExpanded) {
                    model.setRightIcon(R.drawable.arrow_tip_up_16)
                    model.setRightIconFaded(true)
                } else {
                    model.setRightIcon(R.drawable.arrow_tip_down_16)
                    model.setRightIconFaded(false)
                }
            } else {
                model.clearRightIcon()
            }

            // The right-item tap toggles expansion only where the arrow is shown, and is cleared
            // elsewhere.
            if (hasExpandableChildren(data)) {
                model.setRightItemClickListener {
                    onToggleExpansion(data, it)
                }
            } else {
                model.setRightItemClickListener(null)
            }

            // The preview badge uses the space theme's button colours and appears only in preview
            // modes for items with preview enabled.
            if (TableOfContentsViewingMode.isAnyPreview(viewingMode) && courseState.isPreviewEnabled(data.id)) {
                model.rightBadge = BadgeModel.createSimpleBadge(
                    getString(R.string.preview),
                    spaceInfo.theme.buttonColor,
                    spaceInfo.theme.textOnButtonColor
                )
            } else {
                model.clearRightBadge()
            }

            // The handler captures this row's data, so each bind replaces it with the item now at
            // this position.
            model.setOnClickHandler {
                onItemClicked(data, it)
            }

            // The fade-out appears only in a partial mode, on the item for which the content
            // reports see-more.
            showBottomFadeOut(
                TableOfContentsViewingMode.isAnyPartial(viewingMode) &&
                    courseContent.shouldDisplaySeeMoreForItem(data.id)
            )
            // Since && binds tighter than ||, the margin is 0 if the item is last displayed while
            // removeLastItemMargin is on, or if the content says it needs no margin. Otherwise it
            // is SECTION_SPACING. With removeLastItemMargin false and shouldHaveBottomMargin
            // false, the result is still 0.
            withBottomMargin(
                if (removeLastItemMargin && courseContent.isLastDisplayedItem(
                        viewingMode,
                        data.id,
                        showCurrentProgress
                    ) || !courseContent.shouldHaveBottomMargin(data.id)
                ) {
                    0
                } else {
                    SECTION_SPACING
                }
            )
        }
    }

    /**
     * Ignored while a navigation or toggle is in progress. The flag is lowered right after the
     * composite is notified with the animation result of the toggle.
     */
    private fun onToggleExpansion(item: CourseContentTinyData, menuItem: MenuItemModel) {
        if (isNavigating) return
        isNavigating = true
        val result: CourseContent.AnimationResult = courseContent.toggleExpansion(item)
        tableOfContentsComposite.notifyChanges(result)
        isNavigating = false
    }

    /**
     * Partial mode reopens the space with the table-of-contents override. Preview modes open
     * preview-enabled posts with a spinner. Other items show the full popup when partial preview
     * has more to see, or the join popup otherwise. Every other mode uses coursework navigation
     * behind a dark loading dialog.
     */
    private fun onItemClicked(item: CourseContentTinyData, menuItem: MenuItemModel) {
        when {
            TableOfContentsViewingMode.isPartial(viewingMode) -> {
                isNavigating = true
                ContentController.selectSpaceInfo(spaceInfo)
                    .withTableOfContentsOverride(true)
                    .withSuccessHandler(::clearNavigatingOnSuccess)
                    .withErrorHandler(::onNavigationError)
                    .go()
            }

            TableOfContentsViewingMode.isAnyPreview(viewingMode) -> {
                if (courseState.isPreviewEnabled(item.id)) {
                    isNavigating = true
                    ContentController.selectPostId(item.id)
                        .withSpinner(true)
                        .withSuccessHandler(::clearNavigatingOnPostSuccess)
                        .withErrorHandler(::onPostError)
                        .go()
                } else {
                    if (TableOfContentsViewingMode.isPartialPreview(viewingMode) &&
                        courseContent.shouldDisplaySeeMoreInPartialView()
                    ) {
                        FullTableOfContentsPopup.createForCourse(courseState).show()
                    } else {
                        DialogHelper.showCourseJoinPopup(spaceInfo)
                    }
                }
            }

            else -> {
                isNavigating = true
                // The dialog is closed by both coursework callbacks, whichever one runs.
                LoadingDialog.showDark()
                CourseHelper.handleCourseworkNavigation(
                    courseId,
                    item.id,
                    item.promptType,
                    ::onCourseworkSuccess,
                    ::onCourseworkError
                )
            }
        }
    }

    /**
     * Each of these callbacks lowers isNavigating. The error variants also show the command error
     * in a dialog.
     */
    private fun clearNavigatingOnSuccess() {
        isNavigating = false
    }

    private fun onNavigationError(error: CommandError) {
        isNavigating = false
        DialogHelper.showErrorDialog(error)
    }

    private fun clearNavigatingOnPostSuccess() {
        isNavigating = false
    }

    private fun onPostError(error: CommandError) {
        isNavigating = false
        DialogHelper.showErrorDialog(error)
    }

    /**
     * Coursework callbacks also close the loading dialog opened in onItemClicked.
     */
    private fun onCourseworkSuccess() {
        isNavigating = false
        LoadingDialog.close()
    }

    private fun onCourseworkError(error: CommandError) {
        isNavigating = false
        LoadingDialog.close()
        DialogHelper.showErrorDialog(error)
    }

    /**
     * Forces the model's item count to 1, so the table shows a single row styled 10 with the
     * coming-soon title, a margin from the 10dp dimension resource and no fade-out.
     */
    private fun showComingSoon(component: MenuItemComponent) {
        tableOfContentsComposite.model.itemCount = 1

        component.setStyle(10)
        component.withBottomMargin(getDp(R.dimen.pixel_10dp))
        component.showBottomFadeOut(false)
        component.model.setTitle(R.string.coming_soon)
    }

    /**
     * Children count as expandable only in full mode, which keeps arrows and toggling out of
     * partial and preview lists.
     */
    private fun hasExpandableChildren(data: CourseContentTinyData): Boolean {
        return data.hasChildren() && TableOfContentsViewingMode.isFull(viewingMode)
    }

    companion object {
        @JvmStatic
        val SECTION_SPACING by lazy {
            run {
                getDp(R.dimen.pixel_10dp) + getDp(R.dimen.pixel_5dp) + getDp(R.dimen.pixel_1dp)
            }
        }
    }
}
