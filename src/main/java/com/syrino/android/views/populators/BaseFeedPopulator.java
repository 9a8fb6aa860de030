package com.syrino.android.views.populators;

import android.view.ViewGroup;

import com.syrino.android.models.data.FeedCard;
import com.syrino.android.models.data.cards.PostCard;
import com.syrino.android.views.fragments.MBFragment;

/**
 * Base of the legacy populators, which fill one part of a feed card's layout from a FeedCard.
 */
public abstract class BaseFeedPopulator
{
    protected ViewGroup  mParentLayout;
    protected FeedCard   mCard;
    protected PostCard   mPostCardModel;
    protected MBFragment mFragment;

    public abstract void show();

    public abstract void hide();

    /** Places the populated part within the card's layout. */
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        mParentLayout.setLayoutParams(params);
    }
}
