/*
 * Shows a post's tags in a horizontal scroll view and turns tag taps into navigation. One TagModel
 * and one TagComponent are built in the constructor and reused across calls. Each populate call
 * makes the layout visible, refreshes the model from a legacy PostCard, then attaches and renders
 * the component. The setters change how taps behave: composer mode is copied into the model at
 * populate time, while the owning space and the click switch are read only when a tag is tapped.
 */
package com.syrino.android.views.populators;

import android.widget.HorizontalScrollView;

import com.syrino.android.models.component.content.feed.TagModel;
import com.syrino.android.models.data.FeedCard;
import com.syrino.android.models.data.SpaceInfo;
import com.syrino.android.models.data.Tag;
import com.syrino.android.models.data.cards.PostCard;
import com.syrino.android.presenters.builders.TagNavigationBuilder;
import com.syrino.android.views.component.content.feed.TagComponent;
import com.syrino.android.views.fragments.MBFragment;
import com.syrino.android.views.utils.ViewHelper;

public class FeedTagLayoutPopulator extends BaseFeedPopulator
{
    //region Members
    private TagModel    tagModel;
    private TagComponent tagComponent;

    /**
     * Defaults to the network that is current when the populator is constructed, until
     * setOwningSpaceInfo replaces it.
     */
    private SpaceInfo owningSpaceInfo = SpaceInfo.createFromCurrentNetwork();
    /**
     * On by default. When false, tag taps do nothing.
     */
    private boolean tagOnClickEnabled = true;
    private boolean composerMode;
    //endregion

    //region Constructors
    public FeedTagLayoutPopulator(HorizontalScrollView parentLayout)
    {
        this.mParentLayout = parentLayout;

        this.tagModel = new TagModel();
        this.tagComponent = new TagComponent(this.tagModel);
    }
    //endregion

    //region Overrides
    @Override
    public void show()
    {
        ViewHelper.showViews(mParentLayout);
    }

    @Override
    public void hide()
    {
        ViewHelper.removeViews(mParentLayout);
    }
    //endregion

    //region Public Methods
    public void setOwningSpaceInfo(SpaceInfo owningSpaceInfo)
    {
        this.owningSpaceInfo = owningSpaceInfo;
    }

    public void enableTagOnClick(boolean enable)
    {
        this.tagOnClickEnabled = enable;
    }

    public void enableComposerMode(boolean enableComposerMode)
    {
        // Reaches the model only on the next populate call. Tag clicks, by contrast, read the
        // field directly.
        this.composerMode = enableComposerMode;
    }

    public void populate(MBFragment mFragment, FeedCard card)
    {
        this.show();

        this.mCard = card;
        this.mPostCardModel = PostCard.createLegacy(card, mFragment);

        this.mFragment = mFragment;
        this.tagModel.setComposerMode(this.composerMode);

        this.tagModel.setThemeContext(this.mPostCardModel.getContextTheme());
        this.tagModel.setContrastStyle(this.mPostCardModel.getContrastStyle());
        this.tagModel.setCard(this.mPostCardModel);
        this.tagModel.setOnTagClickListener(this::onTagClicked);

        this.tagComponent.attachRootView(this.mParentLayout, this.mFragment.getLayoutInflater());
        this.tagComponent.renderAndPopulate();
    }
    //endregion

    //region Actions
    private void onTagClicked(TagModel tagModel, Tag tag)
    {
        // Checked at tap time, so turning clicks off after populate also blocks taps on tags
        // already on screen.
        if (!this.tagOnClickEnabled)
        { return; }

        // Navigation gets the tapped tag, the composer flag and the owning space. The tagModel
        // argument is not used.
        new TagNavigationBuilder()
                .withTag(tag)
                .withComposerMode(this.composerMode)
                .withOwningSpace(this.owningSpaceInfo)
                .go();
    }
    //endregion
}
