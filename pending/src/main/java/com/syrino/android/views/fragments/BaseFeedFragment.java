package com.syrino.android.views.fragments;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrino.android.models.data.FeedsContainer;
import com.syrino.android.models.data.cards.PostCard;
import com.syrino.android.models.utils.ToastUtil;
import com.syrino.android.presenters.ContentController;
import com.syrino.android.presenters.callbacks.MNBiConsumer;
import com.syrino.android.presenters.callbacks.MNCallback;
import com.syrino.android.presenters.network.CommandError;
import com.syrino.android.providers.PostProviderContext;
import com.syrino.android.utils.DirtyFeedUtils;
import com.syrino.android.views.adapters.feed.FeedAdapter;
import com.syrino.android.views.callbacks.FeedInterface;
import com.syrino.android.views.ui.MBRecyclerView;
import com.syrino.android.views.utils.DialogUtil;
import com.syrino.android.views.widgets.RecyclerViewHeader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * A screen that shows a feed of cards in a list under a header: it pages the feed as the list
 * nears its end and answers the cards (more menu, comment, changes). Subclasses fetch the feed.
 */
public abstract class BaseFeedFragment extends MBFragment implements PostProviderContext, FeedInterface
{
    /** Cards left below the last visible one when the next page is asked for. */
    private static final int LOAD_MORE_THRESHOLD = 3;

    protected MBRecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    protected FeedsContainer mFeeds = new FeedsContainer();
    protected FeedAdapter mAdapter;
    protected boolean mHasLoadedAtLeastOnce = false;

    private RecyclerViewHeader header;
    private int page = 0;
    private final Map<String, MNBiConsumer<String, Serializable>> fragmentResultHandlers = new HashMap<>();

    protected void setHeader(RecyclerViewHeader header)
    {
        this.header = header;
    }

    public FeedsContainer getFeeds()
    {
        return mFeeds;
    }

    /** Binds the list: the feed adapter (which reads getFeeds()), its header and paging. */
    protected void initialize()
    {
        mLayoutManager = new LinearLayoutManager(getContext());
        mAdapter = new FeedAdapter(this, header);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                if (dy > 0 && !isRefreshing()
                    && mLayoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 1 - LOAD_MORE_THRESHOLD)
                {
                    fetchFeed();
                }
            }
        });
    }

    //region Paging
    protected int getPage()
    {
        return page;
    }

    protected void incrementPage()
    {
        page++;
    }

    protected void resetPage()
    {
        page = 0;
    }

    protected void onGetFeedSuccess()
    {
        mHasLoadedAtLeastOnce = true;
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    protected void onGetFeedError(CommandError commandError)
    {
        Timber.w("Feed fetch failed: %s", commandError.getMessage());
        ToastUtil.showError(commandError);
    }
    //endregion

    public void enableScroll(boolean isEnabled) {}

    //region Cards
    @Override
    public void onMoreButtonClicked(PostCard cardModel)
    {
        DialogUtil.showRootMoreMenu(cardModel, result -> {
            if (result.getMenuAction() == 1) notifyDataSetChanged();
            else DirtyFeedUtils.refreshFeedIfNeeded(this);
        });
    }

    @Override
    public void onCommentButtonClicked(PostCard cardModel)
    {
        ContentController.selectCard(cardModel.getCard())
            .withStartNewComment()
            .go();
    }

    @Override
    public void notifyItemChanged(PostCard item)
    {
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged()
    {
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    @Override
    public void enableScrollParentInterceptTouchEvent(boolean enable)
    {
        if (mRecyclerView != null) mRecyclerView.requestDisallowInterceptTouchEvent(!enable);
    }

    @Override
    public int getContentContainerHeight()
    {
        return mRecyclerView != null ? mRecyclerView.getHeight() : 0;
    }

    @Override
    public void registerFragmentResultHandler(String requestId, MNBiConsumer<String, Serializable> callback)
    {
        fragmentResultHandlers.put(requestId, callback);
    }

    @Override
    protected void onFragmentResult(String requestKey, Serializable result)
    {
        MNBiConsumer<String, Serializable> handler = fragmentResultHandlers.remove(requestKey);
        MNCallback.safeInvoke(handler, requestKey, result);
    }
    //endregion
}
