package com.syrino.android.providers;

import com.syrino.android.models.component.headers.TitleModel;
import com.syrino.android.models.data.FeedContext;
import com.syrino.android.models.data.cards.PostCard;
import com.syrino.android.presenters.callbacks.MNBiConsumer;

import java.io.Serializable;

/**
 * The screen that hosts post cards: cards read their feed context from it and hand it their
 * actions (more menu, comment, redraws, result handlers, detail background).
 */
public interface PostProviderContext
{
    /**
     * Context of a card with no host: feed context NONE (never detail mode), and actions do nothing.
     */
    PostProviderContext EMPTY = new PostProviderContext()
    {
        private final TitleModel titleModel = new TitleModel();

        @Override public TitleModel getContainerTitleModel() { return titleModel; }
        @Override public int getFeedContext() { return FeedContext.NONE; }
        @Override public void onMoreButtonClicked(PostCard cardModel) {}
        @Override public void onCommentButtonClicked(PostCard cardModel) {}
        @Override public void enableScrollParentInterceptTouchEvent(boolean enable) {}
        @Override public int getContentContainerHeight() { return 0; }
        @Override public void notifyItemChanged(PostCard item) {}
        @Override public void notifyDataSetChanged() {}
        @Override public void registerFragmentResultHandler(String requestId, MNBiConsumer<String, Serializable> callback) {}
        @Override public void setDetailBackgroundImage(String url) {}
        @Override public void setDetailBackgroundColor(int color) {}
    };

    TitleModel getContainerTitleModel();

    int getFeedContext();

    void onMoreButtonClicked(PostCard cardModel);

    void onCommentButtonClicked(PostCard cardModel);

    void enableScrollParentInterceptTouchEvent(boolean enable);

    int getContentContainerHeight();

    void notifyItemChanged(PostCard item);

    void notifyDataSetChanged();

    void registerFragmentResultHandler(String requestId, MNBiConsumer<String, Serializable> callback);

    void setDetailBackgroundImage(String url);

    void setDetailBackgroundColor(int color);
}
