/*
 * Renders a poll post and handles voting on it. The constructor finds the poll views and attaches
 * one component for the poll info text and one for each of the three poll kinds. populate builds a
 * typed poll card from the post's poll type, styles the title, binds the matching poll component
 * and hides the other two. It then fills the profile and tag populators and the action bar, which
 * are passed in and only configured here. A vote goes through submitVote to
 * ContentProcessor.answerPoll, and on success the whole card is populated again with the same
 * fragment, card and mode, so the views are rebuilt rather than patched.
 */
package com.syrino.android.views.populators;

import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.syrino.android.R;
import com.syrino.android.models.component.content.feed.PollHotColdModel;
import com.syrino.android.models.component.content.feed.PollMultipleChoiceModel;
import com.syrino.android.models.component.content.feed.PollPercentageModel;
import com.syrino.android.models.component.generic.TextModel;
import com.syrino.android.models.data.FeedCard;
import com.syrino.android.models.data.User;
import com.syrino.android.models.data.cards.PollCard;
import com.syrino.android.models.data.cards.PollHotColdCard;
import com.syrino.android.models.data.cards.PollMultipleChoiceCard;
import com.syrino.android.models.data.cards.PollPercentageCard;
import com.syrino.android.models.data.cards.PostCard;
import com.syrino.android.models.json.data.ChoiceData;
import com.syrino.android.models.json.data.UserPollData;
import com.syrino.android.presenters.ContentController;
import com.syrino.android.presenters.ContentProcessor;
import com.syrino.android.presenters.network.CommandError;
import com.syrino.android.views.component.BaseComponent;
import com.syrino.android.views.component.content.feed.ActionBarComponent;
import com.syrino.android.views.component.content.feed.PollHotColdComponent;
import com.syrino.android.views.component.content.feed.PollMultipleChoiceComponent;
import com.syrino.android.views.component.content.feed.PollPercentageComponent;
import com.syrino.android.views.component.generic.TextComponent;
import com.syrino.android.views.dialogs.LoadingDialog;
import com.syrino.android.views.fragments.MBFragment;
import com.syrino.android.views.ui.CustomTextView;
import com.syrino.android.views.utils.DialogHelper;
import com.syrino.android.views.utils.ViewHelper;

public class PollViewPopulator extends BaseFeedPopulator
{
    /**
     * Holds the RelativeLayout passed to the constructor. pollLayout is looked up inside it, and
     * applyPollBackground colors it.
     */
    private RelativeLayout        mParentLayout;
    private RelativeLayout        pollLayout;
    private CustomTextView        mTitleTextView;
    private TextComponent         pollInfoComponent;
    private PollCard              pollCard;
    /**
     * The current user's stored answer for this post, reloaded on every populate. A non-empty
     * value stops submitVote from sending another vote.
     */
    private UserPollData          pollAnswer;
    private FeedProfilePopulator  profilePopulator;
    private FeedTagLayoutPopulator tagPopulator;

    private PollMultipleChoiceComponent multipleChoiceComponent;
    private PollHotColdComponent hotColdComponent;
    private PollPercentageComponent percentageComponent;
    private ActionBarComponent actionBarComponent;

    //region Constructors
    public PollViewPopulator(RelativeLayout parentLayout,
                             FeedProfilePopulator profilePopulator,
                             FeedTagLayoutPopulator tagPopulator,
                             ActionBarComponent actionBarComponent)
    {
        mParentLayout = parentLayout;
        // Every child view is looked up once, here. The layout passed in must therefore contain
        // poll_layout, with the title, info and three poll child layouts inside it.
        pollLayout = mParentLayout.findViewById(R.id.poll_layout);
        mTitleTextView = pollLayout.findViewById(R.id.poll_title_textview);

        pollInfoComponent = new TextComponent(new TextModel());
        pollInfoComponent.attachRootView(pollLayout.findViewById(R.id.poll_info_layout));

        multipleChoiceComponent = new PollMultipleChoiceComponent(new PollMultipleChoiceModel());
        multipleChoiceComponent.attachRootView(pollLayout.findViewById(R.id.multiple_choice_layout));

        hotColdComponent = new PollHotColdComponent(new PollHotColdModel());
        hotColdComponent.attachRootView(pollLayout.findViewById(R.id.hot_cold_layout));

        percentageComponent = new PollPercentageComponent(new PollPercentageModel());
        percentageComponent.attachRootView(pollLayout.findViewById(R.id.percentage_layout));

        this.profilePopulator = profilePopulator;
        this.tagPopulator = tagPopulator;
        this.actionBarComponent = actionBarComponent;
    }
    //endregion

    //region Overrides
    @Override
    public void show()
    {
        ViewHelper.showViews(pollLayout);
    }

    @Override
    public void hide()
    {
        ViewHelper.removeViews(pollLayout);
    }
    //endregion

    //region Public Methods
    public void populate(MBFragment mFragment, FeedCard card, int feedMode)
    {
        this.show();

        this.mCard = card;
        this.mPostCardModel = PostCard.createLegacy(card, mFragment);

        // Maps the poll type string to a card class: "percentage" gives the percentage card,
        // "swipe" gives multiple choice, and "continuous" gives hot/cold.
        switch(card.getPost().getPollType())
        {
            case "percentage":
                pollCard = PollPercentageCard.createLegacy(mCard, mFragment);
                break;
            case "swipe":
                pollCard = PollMultipleChoiceCard.createLegacy(mCard, mFragment);
                break;
            case "continuous":
                pollCard = PollHotColdCard.createLegacy(mCard, mFragment);
                break;
        }

        this.mFragment = mFragment;
        pollAnswer = User.current().getPollAnswer(card.getPostId());

        RelativeLayout.LayoutParams textMargins;
        // Mode 1 shows the full title, and any other mode cuts it to three lines with an ellipsis
        // at the end. Both use match-parent width with 20dp side margins and a 10dp top margin.
        if(feedMode == 1)
        {
            textMargins = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mTitleTextView.setMaxLines(Integer.MAX_VALUE);
            mTitleTextView.setEllipsize(null);
        }
        else
        {
            textMargins = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mTitleTextView.setMaxLines(3);
            mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
        }
        textMargins.setMargins(ViewHelper.getDimen(R.dimen.pixel_20dp),
                ViewHelper.getDimen(R.dimen.pixel_10dp),
                ViewHelper.getDimen(R.dimen.pixel_20dp), 0);
        mTitleTextView.setLayoutParams(textMargins);
        // The title uses the theme's text-on-button color, matching the button-color background
        // that applyPollBackground sets.
        mTitleTextView.setTextColor(mCard.getContextTheme().getTextOnButtonColor());

        // Only mode 0 makes the title tappable, and a tap opens the card.
        if(feedMode == 0)
        { mTitleTextView.setOnClickListener(pollTitleView -> openCard(card, pollTitleView)); }

        mTitleTextView.setTextAsHtml(mCard.getPostTitle());

        // Bind the poll info model
        pollCard.setupPollInfoText(pollInfoComponent);
        // Flags the info model dirty after setupPollInfoText has filled it, so the component
        // refreshes with the new text.
        pollInfoComponent.getModel().markDirty();

        // Switches on the same poll type as the first switch, so the bound component matches
        // pollCard's class. Example: "continuous" colors the background, binds hot/cold, and hides
        // multiple choice and percentage. An unknown type applies no background and changes no
        // component's visibility.
        switch (card.getPost().getPollType())
        {
            case "percentage":
                applyPollBackground();
                bindPercentage(feedMode);

                hotColdComponent.getModel().gone();
                multipleChoiceComponent.getModel().gone();
                break;

            case "swipe":
                applyPollBackground();
                bindMultipleChoice(feedMode);

                hotColdComponent.getModel().gone();
                percentageComponent.getModel().gone();
                break;

            case "continuous":
                applyPollBackground();
                bindHotCold(feedMode);

                multipleChoiceComponent.getModel().gone();
                percentageComponent.getModel().gone();
                break;

            default:
                break;
        }

        profilePopulator.populateTop(mFragment, card, feedMode);

        // Places the tag row 20dp from the left and 10dp below the view with id profile_layout.
        RelativeLayout.LayoutParams tagLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tagLayoutParams.setMargins(ViewHelper.getDimen(R.dimen.pixel_20dp), ViewHelper.getDimen(R.dimen.pixel_10dp), 0, 0);
        tagLayoutParams.addRule(RelativeLayout.BELOW, R.id.profile_layout);
        tagPopulator.setLayoutParams(tagLayoutParams);
        tagPopulator.populate(mFragment, card);

        // Show or hide the action bar based on feed mode
        if (feedMode == 0)
        {
            // Mode 0 shows the action bar, bound to this post and styled by its contrast style.
            // Every other mode hides it.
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
    //endregion

    //region Actions
    private static void openCard(FeedCard card, View view)
    {
        // The view argument is unused, which lets submitVote pass null.
        ContentController.selectCard(card).go();
    }

    private void applyPollBackground()
    {
        // Colors the outer layout, not pollLayout, with the theme's button color.
        mParentLayout.setBackgroundColor(mCard.getContextTheme().getButtonColor());
    }

    private void bindMultipleChoice(int feedMode)
    {
        // Only the multiple choice component gets default horizontal margins. The vote listener
        // captures feedMode so that the answer callback can repopulate in the same mode.
        multipleChoiceComponent
                .setOnVoteListener((component, vote) -> onMultipleChoiceVote(feedMode, component, vote))
                .withDefaultHorizontalMargins()
                .getModel()
                .show()
                .populateFromCardModel(pollCard)
                .markDirty();
    }

    private void onMultipleChoiceVote(int feedMode, PollMultipleChoiceComponent component, ChoiceData choiceData)
    {
        // Ignores the component argument and passes this populator's multiple choice field to
        // submitVote. The hot/cold and percentage handlers below follow the same pattern.
        submitVote(multipleChoiceComponent, choiceData, feedMode);
    }

    private void bindHotCold(int feedMode)
    {
        hotColdComponent
                .setOnVoteListener((component, vote) -> onHotColdVote(feedMode, component, vote))
                .getModel()
                .show()
                .populateFromCardModel(pollCard)
                .markDirty();
    }

    private void onHotColdVote(int feedMode, PollHotColdComponent component, ChoiceData choiceData)
    {
        submitVote(hotColdComponent, choiceData, feedMode);
    }

    private void bindPercentage(int feedMode)
    {
        percentageComponent
                .setOnVoteListener((component, vote) -> onPercentageVote(feedMode, component, vote))
                .getModel()
                .show()
                .populateFromCardModel(pollCard)
                .markDirty();
    }

    private void onPercentageVote(int feedMode, PollPercentageComponent component, ChoiceData choiceData)
    {
        submitVote(percentageComponent, choiceData, feedMode);
    }

    /**
     * A user who already answered cannot vote again. In mode 0 such a tap opens the card instead.
     * The busy flag, set before the request, drops repeat taps while a vote is in flight; an answer
     * or an error clears it.
     */
    private void submitVote(BaseComponent component, ChoiceData choiceData, int feedMode)
    {
        // Checked before the busy flag, so tapping an answered poll never shows the loading
        // dialog.
        if(!pollAnswer.isEmpty())
        {
            if(feedMode == 0)
            { openCard(mCard, null); }
            return;
        }
        if(component.getModel().isBusy())
        { return; }

        component.getModel().markBusy();
        // Both callbacks close this dialog: onVoteAnswered closes it directly, and the error path
        // closes it through showVoteError.
        LoadingDialog.showDark();
        // Sends the fragment and card with the chosen choice. The UserPollData passed to the
        // success callback is not read by onVoteAnswered.
        ContentProcessor.answerPoll(
                mFragment,
                mCard,
                choiceData,
                userPollData -> onVoteAnswered(component, feedMode, userPollData),
                error -> {
                    // Clears the busy flag before the error dialog appears, so the user can vote
                    // again once it is dismissed.
                    component.getModel().markIdle();
                    showVoteError(error);
                });
    }

    private void onVoteAnswered(BaseComponent component, int feedMode, UserPollData userPollData)
    {
        LoadingDialog.close();
        component.getModel().markIdle();
        // Repopulating rereads pollAnswer from User.current() and rebinds every view for the same
        // card and mode.
        populate(mFragment, mCard, feedMode);
    }

    private static void showVoteError(CommandError error)
    {
        // Closes the loading dialog before showing the error dialog built from the command error.
        LoadingDialog.close();
        DialogHelper.showErrorDialog(error);
    }
    //endregion
}
