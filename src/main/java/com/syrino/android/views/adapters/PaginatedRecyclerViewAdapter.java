package com.syrino.android.views.adapters;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrino.android.models.json.data.SearchResultData;
import com.syrino.android.presenters.network.CommandError;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of search results fetched page by page: showing it empty fetches the first page, binding
 * the last row the next one (fetchMoreItems, then onFetchSuccess or onFetchFail). While showSpinner is on and more pages may
 * come, the last row shows its loading view.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class PaginatedRecyclerViewAdapter extends RecyclerView.Adapter<PaginatedRecyclerViewAdapter.ViewHolder>
{
    protected final List mItems = new ArrayList();
    protected int page = 1;
    private boolean fetching = false;
    private boolean hasMore = true;
    private boolean spinnerShown = true;

    public abstract void fetchMoreItems();

    protected abstract void onBindPaginatedViewHolder(ViewHolder holder, int position);

    public List<SearchResultData> getItems()
    {
        return mItems;
    }

    public int getPage()
    {
        return page;
    }

    public int getNumberPerPageForFetch()
    {
        return 20;
    }

    public void onFetchSuccess(List<SearchResultData> newItems)
    {
        fetching = false;
        for (SearchResultData item : newItems)
        {
            if (item != null) mItems.add(item);
        }
        hasMore = newItems.size() >= getNumberPerPageForFetch();
        page++;
        notifyDataSetChanged();
    }

    public void onFetchFail(CommandError error)
    {
        fetching = false;
        hasMore = false;
        notifyDataSetChanged();
    }

    public void showSpinner(boolean show)
    {
        spinnerShown = show;
        notifyDataSetChanged();
    }

    /** Starts again from the first page. */
    public void refresh()
    {
        mItems.clear();
        page = 1;
        hasMore = true;
        fetching = true;
        notifyDataSetChanged();
        fetchMoreItems();
    }

    /** A list shown with nothing in it yet fetches its first page. */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        if (mItems.isEmpty() && hasMore && !fetching)
        {
            fetching = true;
            fetchMoreItems();
        }
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        onBindPaginatedViewHolder(holder, position);
        boolean last = position == mItems.size() - 1;
        holder.showLoading(last && spinnerShown && hasMore);
        if (last && hasMore && !fetching)
        {
            fetching = true;
            fetchMoreItems();
        }
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewHolder(View itemView)
        {
            super(itemView);
        }

        public abstract View getLoadingView();

        public abstract View getContentView();

        void showLoading(boolean loading)
        {
            if (getLoadingView() != null) getLoadingView().setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
}
