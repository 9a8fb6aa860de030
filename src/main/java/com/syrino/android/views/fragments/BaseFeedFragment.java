/*
 * Shows a feed of post cards in a RecyclerView under an optional header row, for subclasses that
 * fetch the feed themselves. A subclass sets the recycler view and the header, then calls
 * initialize. From then on, every notifyDataSetChanged on the list makes the card adapter take its
 * cards again from mFeeds. Scrolling down near the end calls fetchFeed. Subclasses manage the page
 * counter and report back through onGetFeedSuccess or onGetFeedError. Card events and post removal
 * broadcasts edit mFeeds and refresh the list the same way.
 */
package com.syrino.android.views.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrino.android.models.data.FeedsContainer;
import com.syrino.android.models.data.SpaceInfo;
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
import com.syrino.android.views.navigation.FragmentNavigator;
import com.syrino.android.views.ui.MBRecyclerView;
import com.syrino.android.views.utils.DialogUtil;
import com.syrino.android.views.widgets.RecyclerViewHeader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * A screen that shows a feed of cards (the feed adapter's rows, from getFeeds()) under a header: it
 * pages the feed as the list nears its end and answers the cards (more menu, comment, changes).
 * Subclasses fetch the feed; a screen whose feed holds nothing yet asks for it once its view is up.
 */
public abstract class BaseFeedFragment extends MBFragment implements PostProviderContext, FeedInterface
{
    /** Cards left below the last visible one when the next page is asked for. */
    private static final int LOAD_MORE_THRESHOLD = 3;

    /**
     * Must be set by the subclass before initialize, which uses it without a null check. The other
     * methods here check it for null.
     */
    protected MBRecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * The one source of cards: every list refresh reads them from here.
     */
    protected FeedsContainer mFeeds = new FeedsContainer();
    protected FeedAdapter mAdapter;
    /**
     * Set on the first successful fetch. Until then, onViewCreated asks for the feed whenever
     * mFeeds is empty and nothing is refreshing.
     */
    protected boolean mHasLoadedAtLeastOnce = false;
    /** The space whose feed this is. */
    protected SpaceInfo mOwningSpace;

    /**
     * Must be set through setHeader before initialize, which hands it to the HeaderAdapter. Null
     * means no header row.
     */
    private RecyclerViewHeader header;
    private HeaderAdapter listAdapter;
    /**
     * Zero-based page count, kept by the subclass through getPage, incrementPage and resetPage.
     */
    private int page = 0;
    /**
     * Holds one handler per request id. Registering the same id again replaces the earlier
     * handler, and each handler runs at most once.
     */
    private final Map<String, MNBiConsumer<String, Serializable>> fragmentResultHandlers = new HashMap<>();

    protected void setHeader(RecyclerViewHeader header)
    {
        this.header = header;
    }

    public FeedsContainer getFeeds()
    {
        return mFeeds;
    }

    /**
     * Binds the list: the header row, then the feed's cards. Whenever the list is told its data
     * changed, the cards are taken again from getFeeds().
     */
    protected void initialize()
    {
        mLayoutManager = new LinearLayoutManager(getContext());
        mAdapter = new FeedAdapter(this);
        listAdapter = new HeaderAdapter(header, mAdapter);
        // Turns a plain list refresh into a card reload: notifyDataSetChanged on the HeaderAdapter
        // hands the FeedAdapter the current cards from mFeeds.
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                mAdapter.updateCards(mFeeds.getFeeds());
            }
        });
        // Loads whatever mFeeds already holds, such as cards kept from an earlier view.
        mAdapter.updateCards(mFeeds.getFeeds());
        addBroadcastObserver("event:data:post_removed", data -> {
            // A broadcast without a post id passes -1.
            getFeeds().removePost(data.getLong("Key::post_id", -1));
            notifyDataSetChanged();
        });
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(listAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                // Example: with a header and 20 cards the count is 21, so a fetch starts once the
                // last visible position reaches 17 (21 - 1 - 3). Each further downward scroll past
                // that point calls fetchFeed again unless isRefreshing reports a fetch in
                // progress.
                if (dy > 0 && !isRefreshing()
                    && mLayoutManager.findLastVisibleItemPosition() >= listAdapter.getItemCount() - 1 - LOAD_MORE_THRESHOLD)
                {
                    fetchFeed();
                }
            }
        });
    }

    /** The first load: a feed that holds nothing yet and is not loading is fetched from the top. */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Only a fragment with nothing loaded fetches here. A view created again while mFeeds
        // still holds cards keeps them.
        if (!mHasLoadedAtLeastOnce && !isRefreshing() && mFeeds.size() == 0) refreshFeed();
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
        // Called once the subclass has put the fetched cards into mFeeds. It marks the first load
        // as done and reloads the list from mFeeds.
        mHasLoadedAtLeastOnce = true;
        notifyDataSetChanged();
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
            // Result 1 refreshes the list, 6 opens a new PostFragment, and 7 and 8 both drop the
            // post from mFeeds. Any other result is left to DirtyFeedUtils.
            switch (result.getMenuAction())
            {
                case 1: notifyDataSetChanged(); break;
                case 6: FragmentNavigator.showFragment(PostFragment.create()); break;
                case 7:
                case 8: getFeeds().removePost(cardModel.getPostId()); notifyDataSetChanged(); break;
                default: DirtyFeedUtils.refreshFeedIfNeeded(this);
            }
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
        // Before initialize there is no list adapter, and the call does nothing.
        if (listAdapter != null) listAdapter.notifyDataSetChanged();
    }

    @Override
    public void enableScrollParentInterceptTouchEvent(boolean enable)
    {
        // The flag is inverted: true lets the parents intercept touches again.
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
        // The handler is removed before it runs, so a second result for the same key finds none. A
        // key with no handler passes null to MNCallback.safeInvoke.
        MNBiConsumer<String, Serializable> handler = fragmentResultHandlers.remove(requestKey);
        MNCallback.safeInvoke(handler, requestKey, result);
    }
    //endregion

    /** The header row (position 0, when there is a header) above the feed adapter's rows. */
    private static class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * The header's view type. Every other position takes its type from the feed adapter, so
         * the feed adapter's types must differ from this one.
         */
        private static final int TYPE_HEADER = Integer.MIN_VALUE;

        private final RecyclerViewHeader header;
        private final FeedAdapter cards;

        HeaderAdapter(RecyclerViewHeader header, FeedAdapter cards)
        {
            this.header = header;
            this.cards = cards;
        }

        private int offset()
        {
            // The number of header rows before the cards, 1 or 0. Example: with a header, list
            // position 5 is card 4.
            return header != null ? 1 : 0;
        }

        @Override
        public int getItemCount()
        {
            return cards.getItemCount() + offset();
        }

        @Override
        public int getItemViewType(int position)
        {
            return position < offset() ? TYPE_HEADER : cards.getItemViewType(position - offset());
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull android.view.ViewGroup parent, int viewType)
        {
            if (viewType == TYPE_HEADER)
            {
                // The header view is built when a header holder is created and filled by populate
                // on each bind.
                View view = header.inflate(android.view.LayoutInflater.from(parent.getContext()));
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                // An anonymous subclass, because ViewHolder is abstract.
                return new RecyclerView.ViewHolder(view) {};
            }
            // Card holders come straight from FeedAdapter, so its bind receives its own holders,
            // with positions shifted by the offset.
            return cards.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            if (position < offset()) header.populate(holder.itemView);
            else cards.onBindViewHolder(holder, position - offset());
        }
    }
}
