/*
 * Fills a feed card's attribution area with the member behind the post, in two placements.
 * populateTop renders a compact attribution row positioned below the story layout.
 * populateForArticleBottom renders a member card at the foot of an article. Both first make the
 * parent layout visible, store the card and build a legacy PostCard whose theme and contrast style
 * drive the styling. Each then configures its model, attaches the component to mParentLayout with
 * the fragment's inflater, and calls renderAndPopulate as the last step. Taps on the attribution
 * open the member's profile, and in mode 1 a subtitle tap opens a space.
 */
package com.syrino.android.views.populators;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syrino.android.R;
import com.syrino.android.models.component.content.detail.MemberAttributionCardModel;
import com.syrino.android.models.component.content.shared.AttributionModel;
import com.syrino.android.models.data.FeedCard;
import com.syrino.android.models.data.SpaceInfo;
import com.syrino.android.models.data.cards.PostCard;
import com.syrino.android.models.global.AppModel;
import com.syrino.android.models.json.data.MemberData;
import com.syrino.android.models.utils.StringUtil;
import com.syrino.android.presenters.ContentController;
import com.syrino.android.presenters.network.Analytics;
import com.syrino.android.presenters.utils.CourseHelper;
import com.syrino.android.views.component.content.detail.MemberAttributionCardComponent;
import com.syrino.android.views.component.content.shared.AttributionComponent;
import com.syrino.android.views.fragments.MBFragment;
import com.syrino.android.views.fragments.profile.ProfileFragment;
import com.syrino.android.views.navigation.FragmentNavigator;
import com.syrino.android.views.utils.ViewHelper;

import timber.log.Timber;

public class FeedProfilePopulator extends BaseFeedPopulator
{
    //region Public Methods
    public FeedProfilePopulator(LinearLayout parentLayout)
    {
        this.mParentLayout = parentLayout;
    }

    public void populateTop(MBFragment mFragment, FeedCard card, int feedMode)
    {
        show();

        this.mCard = card;
        this.mPostCardModel = PostCard.createLegacy(card, mFragment);

        // Places this layout 15dp below the view with id story_layout. These are RelativeLayout
        // params, so they apply only while mParentLayout sits in a RelativeLayout that also holds
        // story_layout.
        RelativeLayout.LayoutParams corner = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        corner.setMargins(0, ViewHelper.getDimen(R.dimen.pixel_15dp), 0, 0);
        corner.addRule(RelativeLayout.BELOW, R.id.story_layout);
        this.mParentLayout.setLayoutParams(corner);

        MemberData attributedUser = mCard.getAttributedUser();
        // The click handler captures feedMode, the card and the attributed user read above. It
        // therefore acts on this card even after a later populate call replaces mCard on this
        // reused populator.
        AttributionModel attributedModel = AttributionModel.createFromCard(card)
                .setOnClickHandler((attrModel) -> launchProfileFromAttribution(feedMode, card, attributedUser, attrModel));

        AttributionComponent attributionComponent = new AttributionComponent(attributedModel);
        attributionComponent.attachRootView(mParentLayout, mFragment.getLayoutInflater());

        // Subtitle taps open the member's space only for non-course-lesson cards in mode 1. In
        // every other case no subtitle listener is set here.
        if (!card.isCourseLesson() && (feedMode == 1))
        {
            attributedModel.setOnSubtitleClickListener((subtitleModel) -> openSpaceForMember(attributedUser, subtitleModel));
        }

        // The style value depends on the feed mode and the post's contrast style, and only
        // contrast style 2 also copies the post's theme onto the model. Example: mode 0 with
        // contrast style 2 sets the theme context and style 12, while mode 1 with contrast style 7
        // falls to the default and sets style 20.
        if (feedMode == 1)
        {
            switch (mPostCardModel.getActionTextAndAttributionContrastStyle())
            {
                case 1:
                    attributedModel.setStyle(22);
                    break;
                case 2:
                    attributedModel.setThemeContext(mPostCardModel.getContextTheme());
                    attributedModel.setStyle(23);
                    break;
                default:
                    attributedModel.setStyle(20);
                    break;
            }
        }
        else
        {
            switch (mPostCardModel.getActionTextAndAttributionContrastStyle())
            {
                case 1:
                    attributedModel.setStyle(11);
                    break;
                case 2:
                    attributedModel.setThemeContext(mPostCardModel.getContextTheme())
                            .setStyle(12);
                    break;
                default:
                    attributedModel.setStyle(10);
                    break;
            }
        }

        // This comes after every listener, style and theme setting above, so rendering uses the
        // finished model.
        attributionComponent.renderAndPopulate();
    }

    public void populateForArticleBottom(MBFragment mFragment, FeedCard card)
    {
        show();

        this.mCard = card;
        this.mPostCardModel = PostCard.createLegacy(card, mFragment);

        // Course lessons credit the post's attributedUser and other posts credit its creator. The
        // same member is then used by the click handler.
        MemberData attributedUser;
        if(mCard.isCourseLesson())
        { attributedUser = mCard.feedData.post.attributedUser; }
        else
        { attributedUser = mCard.feedData.post.creator; }

        MemberAttributionCardModel myCreator = MemberAttributionCardModel
                .createFromMember(attributedUser)
                .setThemeContext(mPostCardModel.getContextTheme())
                .setOnClickHandler((attrModel) -> openMemberProfile(attributedUser, attrModel));

        // Only course lessons get a segment line, which holds the singular instructor label for
        // the card's course id.
        if(card.isCourseLesson())
        { myCreator.setSegment(CourseHelper.getInstructorSiloName(mCard.getCourseId(),StringUtil.SiloPart.SINGULAR)); }

        MemberAttributionCardComponent attributionComponent = new MemberAttributionCardComponent(myCreator)
                .setStyle(2);
        attributionComponent.attachRootView(mParentLayout, mFragment.getLayoutInflater());

        // For course lessons, this replaces the post theme set at creation with the current course
        // state's space info for the card's space id. It runs after attach and before render.
        if(card.isCourseLesson())
        { myCreator.setThemeContext(AppModel.getInstance().getCurrentCourseState(mCard.getSpaceId()).getSpaceInfo()); }

        attributionComponent.renderAndPopulate();
    }

    private static void openSpaceForMember(MemberData attributedUser, AttributionModel subtitleModel)
    {
        // Builds a SpaceInfo from the member's segment and navigates to it. The subtitle model
        // passed in is not used.
        SpaceInfo spaceInfo = new SpaceInfo(attributedUser.segment);
        ContentController.selectSpaceInfo(spaceInfo).go();
    }

    private static void launchProfileFromAttribution(int feedMode, FeedCard card, MemberData attributedUser, AttributionModel attrModel)
    {
        // The analytics event is skipped in mode 2 or when content clicks are disabled on the
        // card, but the profile opens in every case.
        if (feedMode != 2 && card.isContentClickEnabled())
        {
            Analytics.sendGAEvent("user_gesture_interaction", "button_pressed", "post_creator_profile");
        }

        Timber.d("Launching Member Profile %s", attributedUser.id);
        FragmentNavigator.showFragment(ProfileFragment.createForUser(attributedUser.id));
    }

    /**
     * Performs the same logging and navigation as the attribution handler, without analytics. The
     * card model argument is unused.
     */
    private static void openMemberProfile(MemberData attributedUser, MemberAttributionCardModel model)
    {
        Timber.d("Launching Member Profile %s", attributedUser.id);
        FragmentNavigator.showFragment(ProfileFragment.createForUser(attributedUser.id));
    }
    //endregion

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
}
