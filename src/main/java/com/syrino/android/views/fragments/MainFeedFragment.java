/*
 * Runs the main feed screen for the current network space: a themed title bar, a list header with
 * the space banner and create buttons, pull-to-refresh, filter and sort options, and a badge that
 * announces new activity. onCreateView wires the title, broadcast and scroll listeners and the
 * header, then triggers a refresh when the cached query options are not the default. fetchFeed
 * pages with either position-based or page-based requests, and refreshFeed resets paging. The
 * success and error callbacks of both paths converge on onGetFeedSuccess and onGetFeedError, which
 * stop the spinner, refresh the header and update the empty view. Shared state is queryOptions
 * (mirrored in FeedQueryCache for the current network space), atTop, hasNewActivity and
 * badgeShown. Filter results return through onFragmentResult, matched against
 * pendingFilterRequestKey.
 */
package com.syrino.android.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syrino.android.R;
import com.syrino.android.contexts.MBApplication;
import com.syrino.android.contexts.MainActivity;
import com.syrino.android.extensions.BundleKt;
import com.syrino.android.extensions.ColorKt;
import com.syrino.android.extensions.ColorPainter;
import com.syrino.android.models.FragmentModel;
import com.syrino.android.models.component.headers.TitleModel;
import com.syrino.android.models.component.subcomponent.title.IconGutterModel;
import com.syrino.android.models.component.subcomponent.title.TextGutterModel;
import com.syrino.android.models.configs.Config;
import com.syrino.android.models.configs.SharedPrefsConfig;
import com.syrino.android.models.data.Community;
import com.syrino.android.models.data.FeedContext;
import com.syrino.android.models.data.SpaceInfo;
import com.syrino.android.models.data.User;
import com.syrino.android.models.data.query.FeedQueryOptions;
import com.syrino.android.models.global.AppModel;
import com.syrino.android.models.global.CoachmarksModel;
import com.syrino.android.models.global.FeedQueryCache;
import com.syrino.android.models.json.data.FeedData;
import com.syrino.android.models.json.data.ListData;
import com.syrino.android.models.json.data.space.CommunityData;
import com.syrino.android.models.utils.ImgUtil;
import com.syrino.android.models.utils.SharedPrefUtil;
import com.syrino.android.models.utils.StringUtil;
import com.syrino.android.presenters.ContentController;
import com.syrino.android.presenters.FeedManager;
import com.syrino.android.presenters.FeedPresenter;
import com.syrino.android.presenters.FeedStatus;
import com.syrino.android.presenters.callbacks.MNAction;
import com.syrino.android.presenters.callbacks.MNCallback;
import com.syrino.android.presenters.network.Analytics;
import com.syrino.android.presenters.network.CommandError;
import com.syrino.android.presenters.network.NetworkPresenter;
import com.syrino.android.presenters.utils.BroadcastUtil;
import com.syrino.android.presenters.utils.JsonConverter;
import com.syrino.android.presenters.utils.RxUtil;
import com.syrino.android.utils.DirtyFeedUtils;
import com.syrino.android.utils.PaymentUtils;
import com.syrino.android.views.component.headers.SpaceHeaderComponent;
import com.syrino.android.views.component.headers.TitleComponent;
import com.syrino.android.views.fragments.content.FeedQueryFragment;
import com.syrino.android.views.fragments.payment.PastDuePopup;
import com.syrino.android.views.navigation.FeedNavigation;
import com.syrino.android.views.navigation.FragmentNavigator;
import com.syrino.android.views.navigation.ShowDrawerButton;
import com.syrino.android.views.navigation.SingleInstanceNavigation;
import com.syrino.android.views.overlays.tips.TipWithButton;
import com.syrino.android.views.ui.AsyncImageView;
import com.syrino.android.views.ui.CustomButton;
import com.syrino.android.views.ui.CustomTextView;
import com.syrino.android.views.ui.SelfBalancingTitleLayout;
import com.syrino.android.views.ui.StickyToastView;
import com.syrino.android.views.utils.DialogHelper;
import com.syrino.android.views.utils.ViewHelper;
import com.syrino.android.views.widgets.RecyclerViewHeader;

import java.io.Serializable;
import java.util.List;

import timber.log.Timber;

@FeedNavigation
@ShowDrawerButton
@SingleInstanceNavigation
public class MainFeedFragment extends BaseFeedFragment
{
    /**
     * These views are bound by ButterKnife.bind in onCreateView and cannot be used before that
     * call runs.
     */
    @BindView(R.id.empty_text_view)       CustomTextView         mEmptyTextView;
    @BindView(R.id.new_activity_toast)    StickyToastView        mNewActivityBadge;
    @BindView(com.syrino.kwikbrain.R.id.pull_refresh_layout)   SwipeRefreshLayout     mRefreshLayout;
    @BindView(com.syrino.kwikbrain.R.id.top_bar_layout)        SelfBalancingTitleLayout mTopBarLayout;

    private View             mView;
    /**
     * Holds the active filter and sort options, read from FeedQueryCache in onCreateView and
     * replaced by updateFilters, clearQueryFilters and onNewActivityClick. Whether it is the
     * default decides tracking, the filter-icon wobble and badge clearing on refresh.
     */
    private FeedQueryOptions queryOptions;
    /**
     * True while the first visible position is 0, so the parent MainFragment is told
     * feedReachedTop or feedScrolledAway once per transition rather than on every scroll event.
     */
    private boolean          atTop;
    /**
     * Mirrors the last value passed to setNewActivityBadgeVisible. The scroll listener slides the
     * badge only while this is true.
     */
    private boolean          hasNewActivity;
    /**
     * Tracks whether the badge sits at translation 0. It starts true, so the first
     * hideNewActivityBadge call animates.
     */
    private boolean          badgeShown     = true;
    /**
     * Key returned by showFragmentForResult for the open filter dialog, cleared to empty once a
     * result is handled or the filters change, so stale results are ignored.
     */
    private String           pendingFilterRequestKey = "";
    /**
     * Single header instance handed to setHeader. onGetFeedSuccess calls its refresh after every
     * successful load.
     */
    private final FeedHeader feedHeader = new FeedHeader();

    private final TitleModel titleModel = TitleModel.createFor(this);
    private final TitleComponent titleComponent = new TitleComponent(titleModel);
    /**
     * Built once from the network space. applySpaceInfo later swaps its model's SpaceInfo instead
     * of replacing the component.
     */
    private SpaceHeaderComponent spaceHeaderComponent = SpaceHeaderComponent.forSpace(SpaceInfo.createFromCurrentNetwork());

    /**
     * Registered in onResume only while the drawer-pulse coachmark is due, and removed in onPause.
     */
    private final MainActivity.DrawerEventListener drawerListener = new MainActivity.DrawerEventListener()
    {
        @Override
        public void onDrawerOpened() {}

        @Override
        public void onDrawerClosed()
        {
            // The coachmark state is re-read on each close, so the pulse on the left drawer icon
            // stops once the coachmark is no longer due.
            boolean shouldPulse = CoachmarksModel.getInstance()
                .shouldShowCoachmark("pref_network_drawer_icon_pulse");

            titleModel
                .toggleLeftItemCoachmark(TitleModel.PRIMARY_LEFT, shouldPulse)
                .markDirty();
        }
    };

    /**
     * Kept in a field so the same listener instance is handed to the refresh layout.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = this::refreshFeed;

    @OnClick(R.id.new_activity_toast)
    public void onNewActivityClick()
    {
        // Drops the cached query for the network space, reloads options from the cache and clears
        // their filters, so the new-activity view is always unfiltered.
        SpaceInfo networkSpaceInfo = SpaceInfo.createFromCurrentNetwork();
        FeedQueryCache.removeQueryCache(networkSpaceInfo);
        queryOptions = FeedQueryCache.getCachedOptions(networkSpaceInfo);
        queryOptions.clearFilters();
        // Only a stored feed that deserializes to a non-empty list is applied. Otherwise nothing
        // further happens and the badge stays as it was.
        if (SharedPrefUtil.contains(SharedPrefsConfig.getCachedFeedKey()))
        {
            List<FeedData> cachedFeedData = JsonConverter.deserializeFeedData(SharedPrefUtil.getString(SharedPrefsConfig.getCachedFeedKey(), ""));
            if (!cachedFeedData.isEmpty())
            {
                smoothScrollToTop();
                AppModel.getInstance().reloadFeeds(cachedFeedData);
                // Runs the same success path as a pull refresh: badge handling, scroll to the
                // first position and onGetFeedSuccess.
                onRefreshSuccess();
            }
        }
    }

    @Override
    public TitleModel getContainerTitleModel()
    {
        return titleModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself. The ButterKnife unbinder is kept in mUnbinder.
        mView = inflater.inflate(R.layout.feed_fragment, container, false);
        mUnbinder = ButterKnife.bind(this, mView);

        mRecyclerView = mView.findViewById(com.syrino.kwikbrain.R.id.recyclerview);
        // A freshly created list starts at its first item, so the top state begins true.
        atTop = true;
        // Options come from the per-space cache, so a filter chosen earlier is still applied when
        // the fragment is recreated.
        queryOptions = FeedQueryCache.getCachedOptions(SpaceInfo.createFromCurrentNetwork());
        mOwningSpace = SpaceInfo.createFromCurrentNetwork();


        // The title text starts hidden because the header shows the community name. The scroll
        // listener reveals it once the header leaves the visible area. The right indicator shows
        // the number of active filters and sorts.
        titleModel
            .setColorStyle(100)
            .setThemeContext(Community.current().getTheme())
            .setTitle(Community.current().getName(), this::onTitleClick)
            .toggleCenterItemHidden(TitleModel.TITLE, true)
            .toggleShadow(false) // base component does not show immediately, so always start negative and adjust onScroll
            .setPrimaryRightIcon(R.drawable.search_24, MainFeedFragment::onSearchClick)
            .setSecondaryRightIcon(R.drawable.filter_24, this::onFilterClick)
            .toggleLeftItemCoachmark(TitleModel.PRIMARY_LEFT, CoachmarksModel.getInstance().shouldShowCoachmark("pref_network_drawer_icon_pulse"))
            .setRightIconIndicator(TitleModel.SECONDARY_RIGHT, queryOptions.getFilterAndSortCount());

        titleComponent.attachToFragment(this, mTopBarLayout);

        // With a non-default filter or sort, the filter icon wobbles 300 ms later to signal that
        // the feed is filtered.
        if (!queryOptions.isDefault())
        {
            runWithDelay(this::wobbleFilterItem, 300);
        }

        // Feed update broadcasts reach onFeedUpdate, which acts only when the bundle carries this
        // fragment's space id.
        addBroadcastObserver("event:data:feed_update", this::onFeedUpdate);
        FeedManager.setupFeedActivityListeners(Community.current().getId(), this, titleComponent);

        setHeader(feedHeader);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // Position 0 is the header row. Any first visible position of 1 or more counts as
                // scrolled away.
                if (mLayoutManager.findFirstVisibleItemPosition() < 1)
                {
                    if (!atTop)
                    {
                        if (getParentFragment() instanceof MainFragment)
                        {
                            ((MainFragment) getParentFragment()).feedReachedTop();
                        }
                        atTop = true;
                    }
                }
                else
                {
                    if (atTop)
                    {
                        atTop = false;
                        if (getParentFragment() instanceof MainFragment)
                        {
                            ((MainFragment) getParentFragment()).feedScrolledAway();
                        }
                    }
                }

                // While the header is inside the refresh layout's vertical bounds, the title text
                // is hidden and the bar has no shadow. Once the header scrolls out, both are
                // shown.
                if (spaceHeaderComponent.hasRootView())
                {
                    boolean headerInBounds = ViewHelper.isViewInVerticalBound(mRefreshLayout, spaceHeaderComponent.getRootView());
                    boolean shouldShow = !headerInBounds;

                    titleModel
                        .toggleShadow(shouldShow)
                        .toggleCenterItemHidden(TitleModel.TITLE, headerInBounds)
                        .markDirty();
                }

                // Scrolling down by more than 15 px hides the badge, and scrolling up by more than
                // 15 px shows it again. For example, dy 20 hides it, dy -20 shows it, and dy -5
                // changes nothing, so small movements do not toggle it.
                if (hasNewActivity)
                {
                    if (dy > 15)
                    {
                        hideNewActivityBadge();
                    }
                    else if (dy < -15)
                    {
                        showNewActivityBadge();
                    }
                }
            }
        });

        initialize();
        // mFeeds is taken from AppModel after initialize. A filtered feed that has never loaded is
        // fetched right away, so unfiltered cached items are not left on screen.
        mFeeds = AppModel.getInstance().getFeeds();
        if (!queryOptions.isDefault() && !mHasLoadedAtLeastOnce)
        {
            refreshFeed();
        }


        mNewActivityBadge.setTitle(StringUtil.getString(R.string.new_activity));
        mNewActivityBadge.setRightIcon(R.drawable.refresh_16);
        mRefreshLayout.setOnRefreshListener(refreshListener);

        Analytics.sendGAScreen("Feed");

        Timber.v("App Review Prompt: %s", MBApplication.getMainActivity().getReviewRuleEngine().toString());
        Timber.v("User promptForReview? %s", User.current().shouldPromptForStoreReview());

        // The review dialog needs every condition to hold, and the last condition excludes the
        // past-due case. The two prompts below are therefore never shown together, and the
        // past-due popup takes precedence.
        if (MBApplication.getMainActivity().getReviewRuleEngine().evaluate()
            && User.current().shouldPromptForStoreReview()
            && !TipWithButton.isShowing()
            && !PaymentUtils.shouldShowPaymentsCoachmark()
            && !User.current().shouldShowPastDueReminderPopup())
        {
            DialogHelper.showEnjoyingAppDialog(this);
        }
        if (User.current().shouldShowPastDueReminderPopup())
        {
            FragmentNavigator.showFragment(PastDuePopup.create());
        }

        return mView;
    }

    /**
     * When the list can still scroll up, a title tap jumps to the top without animation. Only when
     * the list is already at the top does it open the network info screen.
     */
    private void onTitleClick(TextGutterModel ignored)
    {
        if (mRecyclerView.canScrollVertically(-1))
        {
            mRecyclerView.scrollToPosition(0);
        }
        else
        {
            ContentController.selectNetworkInfo().go();
        }
    }

    /**
     * Static because it touches no instance state.
     */
    private static void onSearchClick(IconGutterModel clickedModel)
    {
        Timber.d("Requesting Search Fragment");
        FragmentNavigator.showFragment(new SearchAllFragment());
    }

    private void onFilterClick(IconGutterModel clickedModel)
    {
        Timber.d("Requesting Feed Query Dialog");
        // The returned key is stored so that onFragmentResult can recognise this dialog's answer.
        // The dialog receives the owning space and the current options.
        pendingFilterRequestKey = FragmentNavigator.showFragmentForResult(FeedQueryFragment.newInstance(mOwningSpace, queryOptions));
    }

    private void wobbleFilterItem()
    {
        titleComponent.wobbleItem(TitleModel.SECONDARY_RIGHT);
    }

    private void onFeedUpdate(Bundle data)
    {
        // Broadcasts for other spaces are ignored. For this space, the badge follows FeedManager's
        // local new-activity state.
        long spaceId = mOwningSpace.getSpaceId();
        if (BundleKt.hasSpaceId(data, spaceId))
        {
            setNewActivityBadgeVisible(FeedManager.hasLocalNewActivity(spaceId));
        }
    }

    @Override
    protected FragmentModel onCreateFragmentModel()
    {
        return new FragmentModel(this, "feed");
    }

    @Override
    public void onResume()
    {
        // The feed context is set to MAIN on every resume, and the adapter rebinds so rows reflect
        // changes made while the fragment was hidden.
        super.onResume();
        // The same context as getFeedContext.
        AppModel.getInstance().setFeedContext(FeedContext.MAIN);
        mRecyclerView.getAdapter().notifyDataSetChanged();

        // Network work runs only when this fragment is on top and has loaded at least once.
        // Otherwise the first load in onCreateView is left to run without duplicate requests.
        if (this == FragmentNavigator.getCurrentFragment() && mHasLoadedAtLeastOnce)
        {
            if (DirtyFeedUtils.shouldRefreshFeed(this))
            {
                DirtyFeedUtils.refreshFeedIfNeeded(this);
            }
            else
            {
                // Fetches page 0 only to update the cache and the new-activity badge through
                // onLatestFeedFetched. The empty error consumer makes failures silent.
                NetworkPresenter.getFeed(this, this::onLatestFeedFetched, RxUtil.getEmptyConsumer(), 0, null, null);
            }

            FeedManager.checkForLiveEvents(Community.current().getId(), true);
        }
        else
        {
            Timber.d("Didn't refresh feed since it's not the current Fragment or we haven't loaded the feed at least once yet");
        }

        // Space info is refetched on every resume. The empty action means nothing waits for
        // completion.
        refetchSpaceInfo(RxUtil.getEmptyAction());

        if (CoachmarksModel.getInstance().shouldShowCoachmark("pref_network_drawer_icon_pulse"))
        {
            MBApplication.getMainActivity().addDrawerEventListener(drawerListener);
        }

        if (User.current().hasAcceptedPrivacyPolicy())
        {
            PaymentUtils.showPaymentCoachmarkIfNeeded();
        }

        // Unfiltered feed display is tracked only when the user is looking at the top of the list.
        if (queryOptions.isDefault() && isScrolledToTop())
        {
            FeedManager.trackDisplayedUnfilteredFeed(Community.current().getId(), mFeeds);
        }
    }

    private void onLatestFeedFetched(ListData listData)
    {
        // The latest items go into the feed cache and tracking. The badge is then set from
        // FeedManager's local new-activity state for the community.
        mFeeds.cacheFeeds(listData.items);
        FeedManager.trackFetchedLatestFeed(Community.current().getId(), listData.items);
        setNewActivityBadgeVisible(FeedManager.hasLocalNewActivity(Community.current().getId()));
    }

    @Override
    public void onPause()
    {
        // Undoes the registration that onResume may have made, before the base class pauses.
        MBApplication.getMainActivity().removeDrawerEventListener(drawerListener);
        super.onPause();
    }

    @Override
    protected void onUpdateFragmentView(Intent intent)
    {
        // Repaints the status bar, rebinds the list if it exists, refreshes when the feed is
        // marked dirty and updates the empty view.
        super.onUpdateFragmentView(intent);

        paintStatusBarIfNeeded();

        if (mRecyclerView != null)
        {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }

        DirtyFeedUtils.refreshFeedIfNeeded(this);
        toggleEmptyView();
    }

    @Override
    protected void onGetFeedSuccess()
    {
        // The dirty flag is cleared before the base success handler runs.
        FeedStatus.getInstance().setIsFeedDirty(false);
        super.onGetFeedSuccess();
        mRefreshLayout.setRefreshing(false);
        feedHeader.refresh();
        toggleEmptyView();

        // getPage() is read before incrementPage below, so tracking of the latest feed covers only
        // the load made while the page counter is 0, not later appended pages. Filtered loads
        // wobble the filter icon instead.
        if (queryOptions.isDefault())
        {
            if (getPage() == 0)
            {
                FeedManager.trackDisplayedLatestFeed(Community.current().getId(), mFeeds);
            }
        }
        else
        {
            runWithDelay(this::wobbleFilterItemOnFeedLoad, 300);
        }

        incrementPage();
    }

    private void wobbleFilterItemOnFeedLoad()
    {
        titleComponent.wobbleItem(TitleModel.SECONDARY_RIGHT);
    }

    @Override
    protected void onGetFeedError(CommandError commandError)
    {
        // The page counter is not incremented on error, so the next fetchFeed requests the same
        // page again.
        super.onGetFeedError(commandError);
        mRefreshLayout.setRefreshing(false);
        toggleEmptyView();
    }

    @Override
    public int getFeedContext()
    {
        // Same context value that onResume stores in AppModel.
        return FeedContext.MAIN;
    }

    /**
     * The main feed keeps its themed header, so detail background colour and image requests are
     * ignored.
     */
    @Override
    public void setDetailBackgroundColor(int color) {}

    @Override
    public void setDetailBackgroundImage(String imageUrl) {}

    @Override
    public void enableScroll(boolean isEnabled)
    {
        // Disabling scroll asks the list's parents not to intercept its touch events. Enabling it
        // lifts that request.
        mRecyclerView.requestDisallowInterceptTouchEvent(!isEnabled);
    }

    @Override
    public Integer getStatusBarColor()
    {
        // Same colour as the header background set in FeedHeader.inflate, so the status bar blends
        // into it.
        return Community.current().getTheme().getHeaderColor();
    }

    @Override
    protected void onFragmentResult(String requestKey, Serializable result)
    {
        // Only the result whose key matches the pending filter request is applied. The key is
        // cleared first, so a repeated delivery is ignored.
        super.onFragmentResult(requestKey, result);

        if (requestKey.equals(pendingFilterRequestKey))
        {
            Timber.d("Got Feed Query Dialog Result");
            pendingFilterRequestKey = "";
            updateFilters((FeedQueryOptions) result);
        }
    }

    @Override
    public void fetchFeed()
    {
        // The default sort pages by position, loading 10 items after mFeeds.getMaxPosition(). Any
        // other sort pages by number: if getPage() returns 2, page 3 of size 10 is requested.
        if (queryOptions.isDefaultSort())
        {
            FeedPresenter.getNetworkFeedByPosition(this,
                                                    this::onPositionFeedFetched,
                                                    this::onPositionFeedError,
                                                    10,
                                                    null,
                                                    mFeeds.getMaxPosition(),
                                                    false,
                                                    queryOptions);
        }
        else
        {
            FeedPresenter.getNetworkFeedByPage(this,
                                                this::onPageFeedFetched,
                                                this::onPageFeedError,
                                                getPage() + 1,
                                                10,
                                                false,
                                                queryOptions);
        }
    }

    /**
     * These four wrappers route both paging modes into the shared success and error handlers.
     */
    private void onPositionFeedFetched()
    {
        onGetFeedSuccess();
    }

    private void onPositionFeedError(CommandError commandError)
    {
        onGetFeedError(commandError);
    }

    private void onPageFeedFetched()
    {
        onGetFeedSuccess();
    }

    private void onPageFeedError(CommandError commandError)
    {
        onGetFeedError(commandError);
    }

    @Override
    public void refreshFeed()
    {
        // The badge is removed while the spinner shows, and paging is reset before the refresh
        // request goes out with the current options.
        showRefreshing();
        resetPage();
        FeedPresenter.refreshFeed(this, this::onRefreshFeedFetched, this::onRefreshFeedError, queryOptions);
    }

    private void onRefreshFeedFetched()
    {
        onRefreshSuccess();
    }

    private void onRefreshFeedError(CommandError commandError)
    {
        handleRefreshFailure(commandError);
    }

    @Override
    public boolean isRefreshing()
    {
        // Before the views are bound there is no layout, so the fragment reports that it is not
        // refreshing.
        if (mRefreshLayout != null)
        {
            return mRefreshLayout.isRefreshing();
        }

        return false;
    }

    /**
     * The smooth scroll may not finish, so after 300 ms the list jumps to position 0 and the
     * parent is notified if the scroll listener has not already done so.
     */
    public void smoothScrollToTop()
    {
        mRecyclerView.smoothScrollToPosition(0);
        runWithDelay(this::onSmoothScrollFinished, 300);
    }

    private void onSmoothScrollFinished()
    {
        mRecyclerView.scrollToPosition(0);
        Fragment parent = getParentFragment();
        if (!atTop && parent instanceof MainFragment)
        {
            ((MainFragment) parent).feedReachedTop();
            atTop = true;
        }
    }

    public Boolean isScrolledToTop()
    {
        // True when the list cannot scroll upward, meaning its first item is fully at the top.
        return !mRecyclerView.canScrollVertically(-1);
    }

    /**
     * Builds and repopulates the list header. Its mView is the header view given to populate,
     * separate from the fragment's root mView.
     */
    class FeedHeader implements RecyclerViewHeader
    {
        private View mView;

        /**
         * headerHeightRes gives the fixed height for legacy banners. bannerAspectRatio divides the
         * screen width to give the height of fixed-ratio banners.
         */
        private final int headerHeightRes = R.dimen.pixel_50dp;
        private final float bannerAspectRatio = 4.736842f;

        @Override
        public View inflate(LayoutInflater inflater)
        {
            View headerView = inflater.inflate(R.layout.main_feed_title_header, (ViewGroup) mView, false);
            headerView.setBackgroundColor(Community.current().getTheme().getHeaderColor());

            return headerView;
        }

        @Override
        public void populate(View headerView)
        {
            mView = headerView;
            refresh();
        }

        /**
         * Returns until populate has supplied the view. Each call rebuilds the header from the
         * current network SpaceInfo: margins, rendering, button colours, listeners, visibility,
         * tint and banner.
         */
        public void refresh()
        {
            if (mView == null) return;

            SpaceInfo networkSpaceInfo = SpaceInfo.createFromCurrentNetwork();
            View headerView = mView.findViewById(R.id.space_header);
            ViewHelper.setTopBarDefaultElevation(headerView);
            spaceHeaderComponent.attachRootView(headerView);

            // A brand banner on colour gets 16 dp horizontal and bottom margins. Otherwise the
            // component keeps its default horizontal margins and a 30 dp bottom margin.
            if (networkSpaceInfo.isBrandBannerOnColorEnabled())
            {
                spaceHeaderComponent
                    .withHorizontalMarginsRes(R.dimen.pixel_16dp)
                    .withBottomMarginRes(R.dimen.pixel_16dp);
            }
            else
            {
                spaceHeaderComponent
                    .withDefaultHorizontalMargins()
                    .withBottomMarginRes(R.dimen.pixel_30dp);
            }

            spaceHeaderComponent.renderAndPopulate();

            CustomButton addPostButton = mView.findViewById(R.id.add_post_button);
            addPostButton.setTextColor(networkSpaceInfo.getTheme().getTextOnHeaderColor());
            addPostButton.setOnClickListener(view -> onAddPostClick(networkSpaceInfo, view));

            CustomButton askQuestionButton = mView.findViewById(R.id.ask_question_button);
            askQuestionButton.setTextColor(networkSpaceInfo.getTheme().getTextOnHeaderColor());
            askQuestionButton.setOnClickListener(this::onAskQuestionClick);

            View firstSpace = mView.findViewById(R.id.first_space);

            // Four cases: both post types and polls show both buttons with a left-rounded add-post
            // button and the spacer. Post types alone show only a fully rounded add-post button.
            // Polls alone show only a fully rounded question button. Neither removes all three
            // views.
            if (networkSpaceInfo.canCreateAny("tip", "article", "event")
                && networkSpaceInfo.canCreate("poll"))
            {
                addPostButton.setBackground(ViewHelper.getDrawable(R.drawable.rounded_left_rectangle_3dp_fill));

                ViewHelper.showViews(firstSpace, addPostButton, askQuestionButton);
            }
            else if (networkSpaceInfo.canCreateAny("tip", "article", "event"))
            {
                addPostButton.setBackground(ViewHelper.getDrawable(R.drawable.rounded_rectangle_3dp_fill));

                ViewHelper.showViews(addPostButton);
                ViewHelper.removeViews(firstSpace, askQuestionButton);
            }
            else if (networkSpaceInfo.canCreate("poll"))
            {
                askQuestionButton.setBackground(ViewHelper.getDrawable(R.drawable.rounded_rectangle_3dp_fill));

                ViewHelper.showViews(askQuestionButton);
                ViewHelper.removeViews(firstSpace, addPostButton);
            }
            else
            {
                ViewHelper.removeViews(firstSpace, addPostButton, askQuestionButton);
            }

            // Both backgrounds are tinted with a light transparency of the text-on-header colour,
            // including a button that was just removed.
            int buttonColor = ColorKt.lightBackgroundTransparency(networkSpaceInfo.getTheme().getTextOnHeaderColor());

            ColorPainter.paintColor(addPostButton.getBackground(), buttonColor);
            ColorPainter.paintColor(askQuestionButton.getBackground(), buttonColor);
            applyBannerImage(networkSpaceInfo.getNetwork());

            // Posted so toggleEmptyView runs after layout, when the header child's height is
            // known.
            mRecyclerView.post(this::updateEmptyView);
        }

        private void onAddPostClick(SpaceInfo networkSpaceInfo, View v)
        {
            // Tip creation opens the native post screen. Otherwise the non-native create menu is
            // shown.
            if (networkSpaceInfo.canCreate("tip"))
            {
                FragmentNavigator.showFragment(new PostFragment());
            }
            else
            {
                DialogHelper.showNonNativeCreateMenuDialog(networkSpaceInfo);
            }
        }

        private void onAskQuestionClick(View view)
        {
            // The draft is set up as a question before PostFragment opens, so the editor starts in
            // question mode.
            AppModel.getInstance().getDraftPost().setupQuestion();
            FragmentNavigator.showFragment(new PostFragment());
        }

        private void updateEmptyView()
        {
            MainFeedFragment.this.toggleEmptyView();
        }

        /**
         * Called from refresh and from applySpaceInfo. A banner appears only with advanced
         * branding and a non-empty image hash, and the fixed-ratio image is preferred over the
         * legacy one.
         */
        private void applyBannerImage(CommunityData networkData)
        {
            // Before populate gives the header its view there is no banner yet; populate applies it.
            if (mView == null) return;
            String bannerUrl = "";
            int bannerHeight = 0;

            String imageHash = networkData.backgroundImageBannerFixedRatioUrl;
            String legacyImageHash = networkData.backgroundImageBannerUrl;

            AsyncImageView backgroundImage = mView.findViewById(R.id.background_image_banner);
            int screenWidth = Config.getScreenWidth();
            if (networkData.enabledFeatures.advancedBranding)
            {
                if (!imageHash.isEmpty())
                {
                    // Example: a 1080 px wide screen divided by 4.736842 gives a height of 228 px
                    // after truncation.
                    bannerHeight = (int) (screenWidth / bannerAspectRatio);
                    bannerUrl = imageHash;
                }
                else if (!legacyImageHash.isEmpty())
                {
                    bannerHeight = ViewHelper.getDimen(headerHeightRes);
                    bannerUrl = legacyImageHash;
                }
            }

            // With no advanced branding or no image hash, the height stays 0 and the banner view
            // is removed.
            if (bannerHeight > 0 && !bannerUrl.isEmpty())
            {
                backgroundImage.load(ImgUtil.generateImagePath(bannerUrl, screenWidth, bannerHeight, 3));

                // The layout height is set explicitly, so the view matches the height requested in
                // the image path.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bannerHeight);
                backgroundImage.setLayoutParams(layoutParams);
                ViewHelper.showViews(backgroundImage);
            }
            else
            {
                ViewHelper.removeViews(backgroundImage);
            }
        }
    }

    public void clearQueryFilters()
    {
        SpaceInfo mainFeedSpaceInfo = SpaceInfo.createFromCurrentNetwork();
        FeedQueryCache.removeQueryCache(mainFeedSpaceInfo);
        queryOptions = FeedQueryCache.getCachedOptions(mainFeedSpaceInfo);
    }

    public void updateFilters(FeedQueryOptions newOptions)
    {
        // Equal options return early, so no refresh is triggered.
        if (queryOptions.equals(newOptions)) return;

        // The old cache entry is dropped before the new options are stored. The assignment made
        // inside clearQueryFilters is overwritten just below.
        if (!queryOptions.isDefault())
        {
            clearQueryFilters();
        }

        pendingFilterRequestKey = "";
        queryOptions = newOptions;
        FeedQueryCache.updateCachedOptions(SpaceInfo.createFromCurrentNetwork(), queryOptions);

        refreshFeed();
        // After the refresh starts, the filter indicator is updated to the new filter and sort
        // count.
        titleModel.setRightIconIndicator(TitleModel.SECONDARY_RIGHT, queryOptions.getFilterAndSortCount())
            .markDirty();
    }


    public void toggleEmptyView()
    {
        // The empty text appears only after a load has completed with an empty adapter, so it does
        // not flash before the first response.
        if (mAdapter != null && mAdapter.isEmpty() && mHasLoadedAtLeastOnce)
        {
            // The text is offset by the height of the first laid-out child, which is the header
            // row. For example, a 300 px header gives an offset of 300, and no children give 0.
            if (mLayoutManager.getChildCount() > 0)
            {
                View firstChild = mLayoutManager.getChildAt(0);
                int height = firstChild.getHeight();
                ViewHelper.alterMargins(mEmptyTextView, null, null, height, null);
            }
            else
            {
                ViewHelper.alterMargins(mEmptyTextView, null, null, 0, null);
            }

            ViewHelper.showViews(mEmptyTextView);
        }
        else
        {
            ViewHelper.removeViews(mEmptyTextView);
        }
    }

    void refetchSpaceInfo(MNAction onComplete)
    {
        // Non-network spaces return without refetching, and onComplete is not invoked in that
        // case.
        if (!mOwningSpace.isNetwork())  return;

        mOwningSpace.refetch(this,
                              v -> applySpaceInfo(onComplete, v),
                              e -> onSpaceRefetchError(onComplete, e));
    }

    private void applySpaceInfo(MNAction onComplete, SpaceInfo result)
    {
        // Updates the header model and banner from the fresh SpaceInfo, rebinds the list, then
        // signals completion.
        CommunityData networkData = result.getNetwork();

        spaceHeaderComponent.getModel().setSpaceInfo(result);
        spaceHeaderComponent.getModel().markDirty();
        feedHeader.applyBannerImage(networkData);
        mAdapter.notifyDataSetChanged();
        MNCallback.safeInvoke(onComplete);
    }

    private static void onSpaceRefetchError(MNAction onComplete, CommandError e)
    {
        // A failed refetch still invokes onComplete, so callers waiting on it continue.
        MNCallback.safeInvoke(onComplete);
    }

    private void showRefreshing()
    {
        // The badge view is removed during a refresh. handleRefreshFailure restores it if new
        // activity was pending.
        ViewHelper.removeViews(mNewActivityBadge);
        mRefreshLayout.setRefreshing(true);
    }

    private void onRefreshSuccess()
    {
        // Only an unfiltered refresh counts as seeing the new activity. It records the dismissal
        // if the badge was up, hides the badge and caches the top feeds.
        if (queryOptions.isDefault())
        {
            if (hasNewActivity)
            {
                AppModel.getInstance().trackNewActivityBadgeDismissed();
            }

            setNewActivityBadgeVisible(false);
            mFeeds.cacheTopFeeds();
        }

        // The list is placed at the first position with no offset before the shared success
        // handling runs.
        mLayoutManager.scrollToPositionWithOffset(0, 0);
        onGetFeedSuccess();
    }

    private void handleRefreshFailure(CommandError e)
    {
        if (hasNewActivity)
        {
            setNewActivityBadgeVisible(true);
        }

        // An error dialog is shown and the base error path runs. Paging is not advanced.
        DialogHelper.showErrorDialog(R.string.error_failed_feed_refresh);
        onGetFeedError(e);
        toggleEmptyView();
    }

    private void setNewActivityBadgeVisible(boolean isVisible)
    {
        // View visibility and hasNewActivity change together, so the scroll listener's behaviour
        // follows the badge state.
        ViewHelper.toggleViews(isVisible, mNewActivityBadge);
        hasNewActivity = isVisible;

        if (isVisible)
        {
            // When throttled, the view is made visible but its slide-in is skipped, so it stays at
            // its current translation.
            if (AppModel.getInstance().shouldNewActivityBadgeBeThrottled())
            {
                return;
            }

            showNewActivityBadge();
        }
        else
        {
            // Hiding clears AppModel's badge flag and broadcasts an empty notification event
            // before sliding the badge out.
            AppModel.getInstance().setShouldShowNewActivityBadge(false);
            BroadcastUtil.sendLocalBroadcast("event:data:notification", new Bundle());
            hideNewActivityBadge();
        }
    }

    public void hideNewActivityBadge()
    {
        if (mNewActivityBadge != null && badgeShown)
        {
            badgeShown = false;
            // Slides the badge down by its height plus its bottom margin so it ends fully past its
            // resting edge; for example a 48 px badge with a 16 px margin moves 64 px. It runs
            // only while badgeShown is true, i.e. while the badge sits at translation 0, so
            // repeated calls start no new animation.
            int originalBottom = ((RelativeLayout.LayoutParams) mNewActivityBadge.getLayoutParams()).bottomMargin;
            mNewActivityBadge.animate()
                             .translationY(mNewActivityBadge.getHeight() + originalBottom)
                             .setInterpolator(new AccelerateInterpolator(2))
                             .start();
        }
    }

    public void showNewActivityBadge()
    {
        // Reverse of hideNewActivityBadge: acts only when badgeShown is false (badge slid out),
        // returns it to translation 0 and sets badgeShown back to true.
        if (mNewActivityBadge != null && !badgeShown)
        {
            badgeShown = true;
            mNewActivityBadge.animate()
                             .translationY(0)
                             .setInterpolator(new DecelerateInterpolator(2))
                             .start();
        }
    }
}
