/*
 * Shows a course space's table of contents, with an optional space header and join button above
 * it. createForSpace attaches the space as an argument, and onCreate reads it back.
 * onSetupComponents then builds the title, header container and table of contents, draws whatever
 * course state is already held, and fetches fresh data. populateData is the single refresh path:
 * it rebuilds the title and header for the current membership, configures the driver and renders.
 * The lazy components and the driver read space on first access, so none of them may be touched
 * before onCreate has assigned it.
 */
package com.syrino.android.views.fragments.content

import android.content.Intent
import android.os.Bundle
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.extensions.withSpaceId
import com.syrino.android.models.FragmentModel
import com.syrino.android.models.component.composite.TableOfContentsModel
import com.syrino.android.models.component.generic.ButtonModel
import com.syrino.android.models.component.headers.SpaceHeaderModel
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.component.subcomponent.title.IconGutterModel
import com.syrino.android.models.component.subcomponent.title.TextGutterModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.constants.TableOfContentsViewingMode
import com.syrino.android.models.data.SpaceInfo
import com.syrino.android.models.utils.StringUtil
import com.syrino.android.models.utils.ToastUtil
import com.syrino.android.presenters.ContentController
import com.syrino.android.presenters.FeedManager
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.network.NetworkPresenter
import com.syrino.android.presenters.utils.BroadcastUtil
import com.syrino.android.presenters.utils.CourseHelper
import com.syrino.android.presenters.utils.HackUtil
import com.syrino.android.views.component.composite.TableOfContentsComposite
import com.syrino.android.views.component.composite.TableOfContentsDriver
import com.syrino.android.views.component.generic.ButtonComponent
import com.syrino.android.views.component.generic.ContainerComponent
import com.syrino.android.views.component.generic.PlaceholderComponent
import com.syrino.android.views.component.headers.SpaceHeaderComponent
import com.syrino.android.views.component.headers.TitleComponent
import com.syrino.android.views.fragments.SearchAllFragment
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.FeedNavigation
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.navigation.ShowDrawerButton
import com.syrino.android.views.utils.DialogUtil

@FeedNavigation
@ShowDrawerButton
class TableOfContentsFragment : FullComponentFragment()
{
    /**
     * Assigned in onCreate and replaced after joining a course; the isDefaultLanding getter and
     * every membership check re-read it on each call.
     */
    private lateinit var space : SpaceInfo

    private var titleComponent = TitleComponent(TitleModel.createFor(this))
    /**
     * The 30dp bottom padding is only the starting value, because refreshHeader sets it to 20dp or
     * 35dp depending on membership.
     */
    private val headerContainer by lazy {
        ContainerComponent.create()
            .setStyle(1)
            .withLeftPaddingRes(R.dimen.pixel_16dp)
            .withRightPaddingRes(R.dimen.pixel_16dp)
            .withBottomPaddingRes(R.dimen.pixel_30dp)
            .withBottomMarginRes(R.dimen.pixel_10dp)
    }
    /**
     * Built from the space held at first access, and that instance is kept from then on.
     */
    private val spaceHeader by lazy { SpaceHeaderComponent.forSpace(space) }
    private val joinButton by lazy { createJoinButton() }

    private val tableOfContents by lazy { TableOfContentsComposite(TableOfContentsModel()) }
    /**
     * Binds the course state for this space id to the composite once; applyViewingMode configures
     * it later and triggers its rendering.
     */
    private val driver by lazy { TableOfContentsDriver(CourseHelper.getState(space.spaceId), tableOfContents) }
    private val isDefaultLanding : Boolean get() = space.isTableOfContentsDefaultLanding

    companion object
    {
        @JvmStatic
        fun createForSpace(space: SpaceInfo): TableOfContentsFragment?
        {
            // Non-course spaces yield null, so callers must handle a missing fragment.
            if (!space.isCourse) return null
            return TableOfContentsFragment().also { HackUtil.attachFragmentArg(it, "space", space) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Reads the space attached by createForSpace, with a space for the current network given
        // as the fallback value.
        space = getArgumentSafe("space", SpaceInfo.createFromCurrentNetwork())
    }

    override fun onMainFragmentResume()
    {
        CourseHelper.refreshCourseAfterAppResume(this, space)
    }

    override fun onCreateFragmentModel(): FragmentModel
    {
        // Only members get the "content" model carrying the space info field; non-members get a
        // bare model.
        return if (space.isMember) {
            FragmentModel(this, "content")
                .attachField("field:space_info", space)
        } else {
            FragmentModel(this)
        }
    }

    override fun onUpdateFragmentView(intent: Intent?)
    {
        super.onUpdateFragmentView(intent)

        // Repopulates only once the composite has a view, and passes false so the user's expanded
        // and collapsed items survive the update.
        if (tableOfContents.hasRootView()) populateData(false)
    }

    override fun getStatusBarColor(): Int?
    {
        return space.theme.headerColor
    }

    /**
     * The body itself does not scroll; scrolling is handled by the table of contents.
     */
    override fun canBodyScroll(): Boolean = false

    override fun canScrollDown(): Boolean
    {
        // The composite is asked first (1 means down, -1 means up), and the base class is
        // consulted only when the list itself cannot scroll.
        return tableOfContents.canScroll(1) || super.canScrollDown()
    }

    override fun canScrollUp(): Boolean
    {
        return tableOfContents.canScroll(-1) || super.canScrollUp()
    }

    override fun onSetupComponents()
    {
        // Clearing first lets setup run repeatedly without duplicating components.
        clearHeaderComponent()
        clearBodyComponents()

        addHeaderComponent(titleComponent)
        FeedManager.setupFeedActivityListeners(space.spaceId, this, titleComponent)

        // The container is lazy and reused, so its children are cleared before being re-added;
        // outside default landing it stays empty and refreshHeader hides it.
        headerContainer.clearChildren()
        if (isDefaultLanding) {
            headerContainer.addChild(spaceHeader)
            if (!space.isMember) headerContainer.addChild(joinButton)
        }

        refreshHeader()

        addBodyComponent(tableOfContents)
        // Pull-to-refresh runs the same fetch, and the refreshing indicator is cleared on both
        // success and error.
        tableOfContents
            .setOnRefreshListener {
                fetchCourseData(
                    {
                        populateData()
                        tableOfContents.setIsRefreshing(false)
                    },
                    {
                        DialogUtil.showError(it)
                        tableOfContents.setIsRefreshing(false)
                    }
                )
            }
            .setRecyclerHeader(headerContainer)
            .setHeaderVisibilityListener {
                // On default landing, the header visibility flag is passed to the toolbar title's
                // gone toggle, so the title changes as the recycler header moves in and out of
                // view.
                if (isDefaultLanding) titleComponent.model.toggleCenterItemGone(TitleModel.TITLE, it)
            }

        // Shows whatever course state is already held, then a spinner while fresh data loads. A
        // failed fetch only removes the spinner, so the existing content stays.
        populateData()

        val spinner = PlaceholderComponent.whiteSpinnerTallPlaceholder()
        addBodyComponent(spinner)

        fetchCourseData(
            {
                removeBodyComponent(spinner)
                populateData()
            },
            { removeBodyComponent(spinner) }
        )
    }

    /**
     * onComplete runs before the seen update, so the view refreshes even if marking fails. For
     * members, a successful mark clears the new-coursework flag and broadcasts the space id; a
     * failure is ignored. The three fetch results are not used.
     */
    private fun fetchCourseData(onComplete: MNAction, onError: MNConsumer<CommandError>)
    {
        CourseHelper.fetchAllCourseData(
            this,
            space.spaceId,
            { _, _, _ ->
                onComplete.run()

                if (space.isMember) {
                    NetworkPresenter.updateSpaceTableOfContentsSeen(
                        this, space.spaceId,
                        {
                            CourseHelper.clearHasNewCourseworkFlag(space)
                            val data = Bundle().withSpaceId(space.spaceId)
                            BroadcastUtil.sendLocalBroadcast("event:data:coursework_activity", data)
                        },
                        { /* Ignore */ }
                    )
                }
            },
            onError
        )
    }

    /**
     * Defaults to resetting collapsed state; onUpdateFragmentView passes false to keep the current
     * expansion.
     */
    private fun populateData(resetCollapsedState: Boolean = true)
    {
        refreshHeader()

        applyViewingMode(resetCollapsedState)

        renderAndPopulate()
    }

    private fun refreshHeader()
    {
        val menuIconRes : Int
        val searchIconRes : Int

        // The icons match the click handlers' branches: members get drawer and search, non-members
        // get back and about.
        if (space.isMember) {
            menuIconRes = R.drawable.menu_show_24
            searchIconRes = R.drawable.search_24
        } else {
            menuIconRes = R.drawable.arrow_back_24
            searchIconRes = R.drawable.info_circle_24
        }

        // Default landing shows the space title, otherwise the singular silo name of the course
        // content.
        val title =
            if (isDefaultLanding) space.spaceTitle
            else CourseHelper.getCourseContentSiloName(space.spaceId, StringUtil.SiloPart.SINGULAR)
        val model = titleComponent.model
        // Remember the title's visibility so that setting the title does not reset it
        val visibilityFlag = model.getCenterItem(TitleModel.TITLE)?.visibilityFlag ?: 0
        model.setTitle(title) { openAboutFromText(it) }
        model.toggleCenterItemGone(TitleModel.TITLE, visibilityFlag != 0)
        model.setPrimaryLeftIcon(menuIconRes) { onMenuIconClick(it) }
        model.setPrimaryRightIcon(searchIconRes) { onSearchIconClick(it) }
        model.setColorStyle(100)
        model.setThemeContext(space)

        // Only default landing shows the tinted header container. A visible join button takes 20dp
        // bottom padding, while members get 35dp.
        if (isDefaultLanding) {
            headerContainer.model.show().setColorFromSpace(space)
            spaceHeader.model.setOnClickHandler { openAboutFromHeader(it) }
            if (!space.isMember) {
                joinButton.model.show()
                headerContainer.withBottomPaddingRes(R.dimen.pixel_20dp)
            } else {
                joinButton.model.gone()
                headerContainer.withBottomPaddingRes(R.dimen.pixel_35dp)
            }
        } else {
            headerContainer.model.gone()
        }
    }

    /**
     * Same about popup as the header click and the non-member search icon; the tapped gutter model
     * plays no part.
     */
    private fun openAboutFromText(gutterModel: TextGutterModel)
    {
        ContentController.selectSpaceInfoForAboutPopup(space).go()
    }

    private fun openAboutFromHeader(spaceHeaderModel: SpaceHeaderModel)
    {
        ContentController.selectSpaceInfoForAboutPopup(space).go()
    }

    private fun onMenuIconClick(it: IconGutterModel)
    {
        // Members open the navigation drawer; non-members arrive without a drawer entry, so the
        // icon navigates back instead.
        if (space.isMember) {
            MBApplication
                .getMainActivity()
                .openDrawer(true)
        } else {
            FragmentNavigator.handleBackPressed()
        }
    }

    private fun onSearchIconClick(it: IconGutterModel)
    {
        if (space.isMember) {
            SearchAllFragment.newInstance(space).show()
        } else {
            ContentController.selectSpaceInfoForAboutPopup(space).go()
        }
    }

    private fun applyViewingMode(resetCollapsedState: Boolean)
    {
        // Members use flag 0 and non-members flag 20. Current progress shows only for members who
        // are not hosts.
        val viewingModeFlag = if (space.isMember) 0 else 20
        val showCurrentProgress = space.isMember && !space.isHost
        driver.setShowCurrentProgress(showCurrentProgress).setViewingMode(viewingModeFlag)

        // Only on a reset in full viewing mode: each top-level item that is both completed and
        // expanded is toggled closed, so finished sections start folded. Nested items are
        // untouched.
        if (resetCollapsedState && TableOfContentsViewingMode.isFull(viewingModeFlag)) {
            val state = CourseHelper.getState(space.spaceId)
            state.courseContent.topLevelItems.forEach {
                if (state.isCompleted(it.id) && it.isExpanded()) state.courseContent.toggleExpansion(it)
            }
        }

        driver.populateData()
    }

    private fun createJoinButton(): ButtonComponent
    {
        // The label is the start template filled with the space's silo name.
        val component = ButtonComponent
            .create(
                R.string.start_group_template.getStringTemplate(space.siloName),
                ButtonStyle.FILL_WHITE_SPACE
            )
            .withDefaultHorizontalMargins()
            .withTopMarginRes(R.dimen.pixel_35dp)

        component.model
            .setThemeContext(space)
            .setOnClickHandler { onJoinClick(component, it) }

        return component
    }

    private fun onJoinClick(component: ButtonComponent, buttonModel: ButtonModel)
    {
        // The button stays busy until either callback marks it idle again.
        component.model.markBusy()

        val onSuccess = MNConsumer<SpaceInfo> {
            component.model.markIdle()
            ToastUtil.showDefault(R.string.joined)
            MBApplication.getMainActivity().refreshDrawer()
            // populateData re-runs refreshHeader, which swaps to member icons and hides the join
            // button once space reports membership.
            populateData()
        }
        val onError = MNConsumer<CommandError> {
            component.model.markIdle()
            DialogUtil.showError(it)
        }

        // A circle join refetches the space before success runs; a course join takes the updated
        // space from the course state.
        if (space.isCircle) {
            NetworkPresenter.joinCircle(
                component, space.spaceId,
                { space.refetch(this, onSuccess, onError) },
                onError
            )
        } else {
            NetworkPresenter.joinCourse(
                component, space.spaceId,
                {
                    // The course state already holds the updated space after joining
                    space = CourseHelper.getState(space.spaceId).spaceInfo
                    onSuccess.accept(space)
                },
                onError
            )
        }
    }
}
