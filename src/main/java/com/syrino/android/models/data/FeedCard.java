/*
 * Wraps one feed entry and derives what a feed card needs: its CardType, post content, images and
 * attachments, colors by contrast style, and whether the signed-in user may edit, delete or share.
 * It keeps two views of the same post: feedData.post, the raw PostData that the getPostData-based
 * getters read, and post, a Post wrapper that type, id, creator and tags come from. The
 * constructors build them in step and refetchData replaces both together, so both sets of getters
 * describe the same post. getCardType drives both isContentClickEnabled and toString.
 */
package com.syrino.android.models.data;

import android.graphics.Color;

import com.syrino.android.models.constants.CardType;
import com.syrino.android.models.json.data.AssetData;
import com.syrino.android.models.json.data.CheerData;
import com.syrino.android.models.json.data.DiscoveryGroupData;
import com.syrino.android.models.json.data.EmbeddedLinkData;
import com.syrino.android.models.json.data.FeedData;
import com.syrino.android.models.json.data.MemberData;
import com.syrino.android.models.json.data.PostData;
import com.syrino.android.models.json.data.ThemeData;
import com.syrino.android.presenters.callbacks.MNAction;
import com.syrino.android.presenters.callbacks.MNCallback;
import com.syrino.android.presenters.callbacks.MNConsumer;
import com.syrino.android.presenters.network.CommandError;
import com.syrino.android.presenters.network.NetworkPresenter;
import com.syrino.android.presenters.utils.SubscriptionHandler;

import java.io.Serializable;

/**
 * One feed entry: the feed data, the post it carries, and what the cards read from them. Java, so
 * its callers read it both as properties and as getters.
 */
public class FeedCard implements Serializable
{
    /**
     * Text color for a plain card, returned by getNonFillableItemsColor when the contrast style is
     * 0.
     */
    private static final int GREY_TEXT = 0xFF6B7079;

    public FeedData feedData;
    /**
     * Built from feedData.post and rebuilt by refetchData; read for type, id, creator, poll type
     * and tags.
     */
    private Post post;

    public FeedCard()
    {
        this(new FeedData());
    }

    public FeedCard(FeedData feedData)
    {
        this.feedData = feedData;
        this.post = new Post(feedData.post);
    }

    /** A card for a post fetched on its own; its feed id is the post id. */
    public FeedCard(Post post)
    {
        this.feedData = new FeedData();
        // A post with id 42 gets the feed id "42".
        this.feedData.id = String.valueOf(post.getId());
        this.feedData.post = post.getPostData();
        this.post = post;
    }

    //region Type
    /**
     * The CardType the feed shows this entry as: prompts by the feed's card type, posts by their
     * post type (polls by their poll type), and UNIMPLEMENTED for anything else.
     */
    public int getCardType()
    {
        // A prompt card type returns here before the post type is read; any other card type is
        // decided by its post.
        switch (feedData.cardType)
        {
            case "advertisement_prompt": return CardType.ADVERTISEMENT_PROMPT;
            case "discovery_prompt":     return CardType.DISCOVERY_PROMPT;
        }
        switch (getPostType())
        {
            case "tip":          return CardType.QUICK_POST;
            case "introduction": return CardType.INTRODUCTION;
            case "article":      return CardType.ARTICLE;
            case "event":        return CardType.EVENT;
            // A poll whose poll type is not listed leaves the inner switch and, with no more
            // cases, reaches UNIMPLEMENTED.
            case "poll":
                switch (post.getPollType())
                {
                    case "swipe":      return CardType.POLL_MULTIPLE_CHOICE;
                    case "continuous": return CardType.POLL_HOT_COLD;
                    case "percentage": return CardType.POLL_PERCENTAGE;
                }
        }
        return CardType.UNIMPLEMENTED;
    }

    public String getPostType()
    {
        return post.getType();
    }

    public boolean isAnyPostType(String... types)
    {
        return post.isAnyOfTypes(types);
    }

    /**
     * Exact, case-sensitive match against the post's poll type; with no types given the result is
     * false.
     */
    public boolean isAnyPollType(String... types)
    {
        for (String type : types)
        {
            if (type.equals(post.getPollType())) return true;
        }
        return false;
    }

    /** The post type as users read it: "post", "article", "event", "question". */
    public String getUserFacingPostType()
    {
        // tip, introduction and any unlisted type read as post; poll reads as question.
        switch (getPostType())
        {
            case "article": return "article";
            case "event":   return "event";
            case "poll":    return "question";
            default:        return "post";
        }
    }
    //endregion

    //region Ids and content
    public String getFeedId()
    {
        return feedData.id;
    }

    public Post getPost()
    {
        return post;
    }

    public PostData getPostData()
    {
        return feedData.post;
    }

    public long getPostId()
    {
        return post.getId();
    }

    public String getPostTitle()
    {
        return getPostData().title;
    }

    public String getPostText()
    {
        return getPostData().text;
    }

    public String getArticleFullText()
    {
        return getPostData().fullText;
    }

    public String getActionText()
    {
        return feedData.actionText;
    }

    public String getLink()
    {
        return getPostData().link;
    }

    public String getLocation()
    {
        return getPostData().location;
    }

    public boolean hasLocation()
    {
        return !getLocation().isEmpty();
    }

    public MemberData getPostCreator()
    {
        return post.getCreator();
    }

    /** Course lessons credit the attributed user; other posts their creator. */
    public MemberData getAttributedUser()
    {
        return isCourseLesson() ? post.getAttributedUser() : post.getCreator();
    }

    public boolean isCurrentUserPost()
    {
        return User.current().isSelf(post.getCreator());
    }

    public long getSpaceId()
    {
        Tag owner = getOwningSpaceTag();
        // A post with no owning space tag belongs to the current network, so that network's id is
        // used.
        return owner != null ? owner.getId() : Community.current().getId();
    }

    public long getCourseId()
    {
        return getPostData().courseId;
    }

    public boolean isCourseLesson()
    {
        return getPostData().isCourseLesson;
    }

    public boolean isCourseItem()
    {
        // A nonzero courseId marks any course item, while isCourseLesson is a separate flag in the
        // data.
        return getPostData().courseId != 0;
    }

    /** How a course lesson is completed: "visited", "button", "video", ... */
    public String getCompletionCriteria()
    {
        return getPostData().completionCriteria;
    }

    public boolean hasCompletionCriteria(String criteria)
    {
        // Exact string equality with the stored criteria.
        return getCompletionCriteria().equals(criteria);
    }

    public boolean hasAnyCompletionCriteria(String... criteria)
    {
        for (String item : criteria)
        {
            if (hasCompletionCriteria(item)) return true;
        }
        return false;
    }

    public int getTotalResponse()
    {
        return getPostData().totalResponse;
    }

    /** The owning circle, course or segment; null for a post of the network itself. */
    public Tag getOwningSpaceTag()
    {
        // The first tag passing isOwnableSpaceType, in the post's tag order.
        for (Tag tag : post.getTags())
        {
            if (tag.isOwnableSpaceType()) return tag;
        }
        return null;
    }

    public SpaceInfo getContextSpace()
    {
        // The network's SpaceInfo is built first and used only when no owning tag is found;
        // otherwise the tag's search result becomes the space.
        SpaceInfo space = new SpaceInfo(Community.current().getData());
        Tag owner = getOwningSpaceTag();
        return owner == null ? space : new SpaceInfo(owner.toSearchResult());
    }

    public boolean isContentClickEnabled()
    {
        // Every type getCardType recognises is clickable; UNIMPLEMENTED is not.
        return getCardType() != CardType.UNIMPLEMENTED;
    }
    //endregion

    //region Images and attachments
    public String getImageUrl()
    {
        return getPostData().imageUrl;
    }

    public boolean isImageAvailable()
    {
        return !getImageUrl().isEmpty();
    }

    public boolean hasCroppedImage()
    {
        return !getPostData().croppedImageUrl.isEmpty();
    }

    public String getCroppedImageUrl()
    {
        return getPostData().croppedImageUrl;
    }

    public int getCroppedImageHeight()
    {
        return getPostData().croppedImageHeight;
    }

    public String getLargeScaledImageUrl()
    {
        return getImageUrl();
    }

    public String getArticleImageUrl()
    {
        // Prefers the cropped image whenever its URL is non-empty.
        return hasCroppedImage() ? getCroppedImageUrl() : getImageUrl();
    }

    public boolean hasFileAttachment()
    {
        return getFirstFileAttachment() != null;
    }

    public AssetData getFirstFileAttachment()
    {
        // The first asset, in order, that is not an image; null when there are no assets or all
        // are images.
        for (AssetData asset : getPostData().assets)
        {
            if (!asset.isImage()) return asset;
        }
        return null;
    }

    public boolean hasEmbeddedLink()
    {
        // A null link and an empty one both count as none.
        return getPostData().embeddedLink != null && getPostData().embeddedLink.isNotEmpty();
    }

    public EmbeddedLinkData getEmbeddedLink()
    {
        // Never null: an absent link comes back as a new empty EmbeddedLinkData.
        return getPostData().embeddedLink != null ? getPostData().embeddedLink : new EmbeddedLinkData();
    }
    //endregion

    //region Colors: 0 plain, 1 on an image, 2 on the space's color
    public int getContrastStyle()
    {
        return getPostData().contrastStyle;
    }

    public ThemeData getContextTheme()
    {
        return getPostData().contextTheme;
    }

    public int getNonFillableItemsColor()
    {
        // Style 0 gives the grey; 1, 2 and any other value give white.
        return getContrastStyle() == 0 ? GREY_TEXT : Color.WHITE;
    }

    /** The discovery prompt this entry shows, titled in the card's plain color. */
    public DiscoveryGroup getPrompt()
    {
        // A missing discovery group becomes an empty one, so the returned prompt is never null.
        DiscoveryGroup prompt = new DiscoveryGroup(feedData.discovery != null ? feedData.discovery : new DiscoveryGroupData());
        prompt.setTitleColor(getNonFillableItemsColor());
        return prompt;
    }

    /** Filled (cheered, commented) items take the theme's color; others the plain color. */
    public int getFillableItemsColor(boolean isFilled)
    {
        if (!isFilled) return getNonFillableItemsColor();
        // On style 2 the theme's text-on-button color is used; on styles 0, 1 and any other its
        // button-text-on-white color.
        return getContrastStyle() == 2 ? getContextTheme().getTextOnButtonColor()
                                       : getContextTheme().getButtonTextOnWhiteBackground();
    }
    //endregion

    //region Cheers and comments
    public boolean getHasCheered()
    {
        return getPostData().hasCheered;
    }

    public void setHasCheered(boolean hasCheered)
    {
        getPostData().hasCheered = hasCheered;
    }

    public void addMyCheer(CheerData cheer)
    {
        // Takes the count the server returned in the cheer rather than adding one locally;
        // hasCheered is set separately through setHasCheered.
        getPostData().cheerCount = cheer.cheerCount;
    }

    public void removeMyCheer()
    {
        // Lowers the count locally, clamped at zero: a count of 0 stays 0 rather than going to -1.
        getPostData().cheerCount = Math.max(0, getPostData().cheerCount - 1);
    }

    public boolean areCommentsEnabled()
    {
        return getPostData().commentsEnabled;
    }

    public boolean canCurrentUserEdit()
    {
        // Only the post's creator may edit.
        return isCurrentUserPost();
    }

    public boolean canCurrentUserDelete()
    {
        Tag owner = getOwningSpaceTag();
        // The creator, or a host of the owning space; a post without an owning space checks
        // hosting of the current network.
        return isCurrentUserPost() || User.current().isHostOf(owner != null ? owner.getId() : Community.current().getId());
    }

    public boolean canCurrentUserShare()
    {
        // Sharing needs a non-empty link.
        return !getLink().isEmpty();
    }
    //endregion

    /** Fetches the post again; the card then shows the new data. */
    public void refetchData(SubscriptionHandler handler, MNAction onSuccess, MNConsumer<CommandError> onError)
    {
        // On success both feedData.post and the post wrapper are replaced before onSuccess runs,
        // keeping the two in step; on error the card is unchanged.
        NetworkPresenter.getPost(handler, getPostId(),
                postData -> {
                    feedData.post = postData;
                    post = new Post(postData);
                    MNCallback.safeInvoke(onSuccess);
                },
                error -> MNCallback.safeInvoke(onError, error));
    }

    @Override
    public String toString()
    {
        // Logs the feed id with the card type's log name, which calls getCardType each time.
        return "FeedCard(" + getFeedId() + ", " + CardType.Companion.getLogString(getCardType()) + ")";
    }
}
