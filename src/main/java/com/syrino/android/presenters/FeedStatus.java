package com.syrino.android.presenters;

/** Whether the feed on screen is out of date (a post was hidden, a topic followed, ...). */
public final class FeedStatus
{
    private static final FeedStatus INSTANCE = new FeedStatus();

    private boolean isFeedDirty = false;

    private FeedStatus() {}

    public static FeedStatus getInstance()
    {
        return INSTANCE;
    }

    public boolean isFeedDirty()
    {
        return isFeedDirty;
    }

    public void setIsFeedDirty(boolean isFeedDirty)
    {
        this.isFeedDirty = isFeedDirty;
    }
}
