/*
 * Binds a legacy FeedCard into views looked up once in the constructor, and shares the profile
 * row, tag row and action bar with a PollViewPopulator, so both kinds of post fill the same
 * widgets. populate shows the card, builds a PostCard from it and sets the story row, then takes
 * one of two branches. A poll hides the text block and hands the rest to the poll populator. Any
 * other post hides the poll views and fills the title, body, profile, tags and action bar itself,
 * so one populator can be reused across cards of either kind.
 */
package com.syrino.android.views.populators;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syrino.android.R;
import com.syrino.android.models.component.content.feed.ActionBarModel;
import com.syrino.android.models.data.FeedCard;
import com.syrino.android.models.data.cards.PostCard;
import com.syrino.android.presenters.ContentController;
import com.syrino.android.views.component.content.feed.ActionBarComponent;
import com.syrino.android.views.fragments.MBFragment;
import com.syrino.android.views.ui.CustomTextView;
import com.syrino.android.views.ui.IconView;
import com.syrino.android.views.utils.ViewHelper;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * Fills a whole legacy feed card (filtered_post_item's content layout): the story row, then a
 * poll through PollViewPopulator, or the title, text, profile row, tags and action bar of any
 * other post. Mode 0 is the feed, where the card opens its post on a tap.
 */
public class FeedCardPopulator extends BaseFeedPopulator
{
    private final LinearLayout           storyLayout;
    private final PulsatorLayout         storyCoachmark;
    private final IconView               storyIcon;
    private final CustomTextView         storyText;
    private final LinearLayout           textLayout;
    private final CustomTextView         titleTextView;
    private final CustomTextView         bodyTextView;
    private final FeedProfilePopulator   profilePopulator;
    private final FeedTagLayoutPopulator tagPopulator;
    private final PollViewPopulator      pollPopulator;
    private final ActionBarComponent     actionBarComponent;

    /**
     * The parent must be the inflated card layout holding each id looked up below; the action bar
     * component is bound to the existing action bar layout rather than inflating its own.
     */
    public FeedCardPopulator(RelativeLayout parentLayout, MBFragment fragment)
    {
        mParentLayout = parentLayout;
        mFragment = fragment;

        storyLayout = parentLayout.findViewById(R.id.story_layout);
        storyCoachmark = parentLayout.findViewById(R.id.story_coachmark);
        storyIcon = parentLayout.findViewById(R.id.story_icon);
        storyText = parentLayout.findViewById(R.id.story_text);
        textLayout = parentLayout.findViewById(R.id.text_layout);
        titleTextView = parentLayout.findViewById(R.id.post_title_textview);
        bodyTextView = parentLayout.findViewById(R.id.post_text_textview);

        actionBarComponent = new ActionBarComponent(new ActionBarModel());
        actionBarComponent.attachRootView(parentLayout.findViewById(R.id.action_bar_layout));

        profilePopulator = new FeedProfilePopulator(parentLayout.findViewById(R.id.profile_layout));
        tagPopulator = new FeedTagLayoutPopulator(parentLayout.findViewById(R.id.tag_layout));
        pollPopulator = new PollViewPopulator(parentLayout, profilePopulator, tagPopulator, actionBarComponent);
    }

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

    public void populate(FeedCard card, int feedMode)
    {
        // Shows the whole card first, undoing any earlier hide of this populator.
        show();

        mCard = card;
        // Rebuilt on every call, so the story row, the action bar and openCard all work from the
        // card passed last.
        mPostCardModel = PostCard.createLegacy(card, mFragment);
        mPostCardModel.setupStory(feedMode, storyCoachmark, storyLayout, storyIcon, storyText);

        if (card.getPost().isType("poll"))
        {
            ViewHelper.removeViews(textLayout);
            pollPopulator.populate(mFragment, card, feedMode);
            return;
        }

        pollPopulator.hide();
        ViewHelper.showViews(textLayout);

        titleTextView.setTextAsHtml(card.getPostTitle());
        bodyTextView.setTextAsHtml(card.getPostText());
        // An empty body hides its text view, leaving only the title in the text block.
        ViewHelper.toggleViews(!card.getPostText().isEmpty(), bodyTextView);
        // Any mode other than 0 sets null, which removes a listener left by an earlier feed bind.
        textLayout.setOnClickListener(feedMode == 0 ? this::openCard : null);

        profilePopulator.populateTop(mFragment, card, feedMode);
        tagPopulator.populate(mFragment, card);

        // Same action bar rule as the poll cards: only the feed shows it.
        if (feedMode == 0)
        {
            actionBarComponent.getModel()
                    .setFeedCardModel(mPostCardModel)
                    .setStyle(mPostCardModel.getContrastStyle());
            actionBarComponent.getModel().markDirty().show();
        }
        else
        {
            actionBarComponent.getModel().gone();
        }
    }

    /**
     * Reads mCard, the card of the last populate, so the one listener stays right across rebinds.
     */
    private void openCard(View view)
    {
        ContentController.selectCard(mCard).go();
    }
}
