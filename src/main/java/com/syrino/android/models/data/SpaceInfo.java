/*
 * Adapts the several server shapes of a space to one view model. Every constructor reduces its
 * input to a SearchResultData, and a CommunityData is also kept aside so that network-wide
 * settings (theme, features, content types) come from it. Questions about the signed-in user
 * combine the space's own flags with User.current(), and type names and features fall back to
 * Community.current(). Factories and fetchFromSpaceId build instances from the current or
 * intermediate network or from a server call, and refetch updates an existing instance in place.
 */
package com.syrino.android.models.data;

import com.syrino.android.R;
import com.syrino.android.contexts.MBApplication;
import com.syrino.android.models.constants.SpacePrivacy;
import com.syrino.android.models.constants.SpaceType;
import com.syrino.android.models.constants.SpaceTypeString;
import com.syrino.android.models.json.data.SearchResultData;
import com.syrino.android.models.json.data.ThemeData;
import com.syrino.android.models.json.data.finance.BundleData;
import com.syrino.android.models.json.data.finance.PlanData;
import com.syrino.android.models.json.data.space.CommunityData;
import com.syrino.android.models.json.data.space.CourseData;
import com.syrino.android.models.json.data.space.SpaceData;
import com.syrino.android.models.json.data.space.TopicData;
import com.syrino.android.models.json.data.webui.JSVideoSourceData;
import com.syrino.android.presenters.callbacks.MNCallback;
import com.syrino.android.presenters.callbacks.MNConsumer;
import com.syrino.android.presenters.network.CommandError;
import com.syrino.android.presenters.network.NetworkPresenter;
import com.syrino.android.presenters.utils.SubscriptionHandler;

import java.io.Serializable;
import java.util.List;

/**
 * A space (the network itself, a circle, course, segment or topic) as the screens show it: its
 * fields, the signed-in user's standing in it, and what it lets them create. Java, so callers read
 * it both as properties and as getters.
 */
public class SpaceInfo implements Serializable
{
    /**
     * Never null after construction: each constructor sets it, and the no-argument one sets it to
     * an empty result.
     */
    private SearchResultData data;
    // Set for the network itself.
    private CommunityData network;

    public SpaceInfo()
    {
        this(new SearchResultData());
    }

    public SpaceInfo(SearchResultData data)
    {
        this.data = data;
    }

    public SpaceInfo(SpaceInfo other)
    {
        // Shares the same data object rather than copying it, so setters such as setMemberCount or
        // setIsMember called on either instance show in both.
        this.data = other.data;
        this.network = other.network;
    }

    public SpaceInfo(SpaceData space)
    {
        // Converts the fields first, then keeps the community itself so that getType, getTheme,
        // getNetwork and allowedContentTypes read from it.
        this(fromSpaceData(space));
        if (space instanceof CommunityData) network = (CommunityData) space;
    }

    private static SearchResultData fromSpaceData(SpaceData space)
    {
        SearchResultData result = new SearchResultData();
        // The id is stored as text here and turned back into a number by parseId.
        result.id = String.valueOf(space.id);
        result.name = space.name;
        result.description = space.description;
        result.privacy = space.privacy;
        result.avatarUrl = space.avatarUrl;
        result.coverUrl = space.coverUrl;
        result.memberCount = space.memberCount;
        result.headerColor = space.headerColor;
        result.buttonColor = space.buttonColor;
        // The kind comes from the runtime class name: a CourseData gives "course" once the Data
        // suffix is dropped and the name is lowercased, and that string is then mapped to a
        // SpaceType code.
        result.spaceType = SpaceTypeString.Companion.toSpaceType(space.getClass().getSimpleName()
                .replace("Data", "").toLowerCase());
        // The type string is the network constant for networks, and the same lowercased class name
        // otherwise.
        result.type = result.spaceType == SpaceType.NETWORK ? SpaceTypeString.NETWORK : space.getClass()
                .getSimpleName().replace("Data", "").toLowerCase();
        // Only communities carry this flag; other spaces keep the result's default.
        if (space instanceof CommunityData) result.billingAddressRequired = ((CommunityData) space).billingAddressRequired;
        return result;
    }

    //region Factories
    public static SpaceInfo createFromCurrentNetwork()
    {
        return new SpaceInfo(Community.current().getData());
    }

    public static SpaceInfo createFromIntermediateNetwork()
    {
        return createFromIntermediateNetwork(true);
    }

    /** The network being signed in to; without one, the current network or, with false, an empty one. */
    public static SpaceInfo createFromIntermediateNetwork(boolean fallbackToCurrent)
    {
        return new SpaceInfo(Community.intermediate(fallbackToCurrent).getData());
    }

    /** The network itself is refreshed; any other space is fetched. */
    public static void fetchFromSpaceId(SubscriptionHandler handler, long spaceId,
                                        MNConsumer<SpaceInfo> onSuccess, MNConsumer<CommandError> onError)
    {
        // When the id matches the current network, the request goes through
        // Community.current().refresh, so the shared network object is updated too; the answer is
        // then rebuilt from that refreshed data.
        if (Community.hasCurrent() && Community.current().getId() == spaceId)
        {
            Community.current().refresh(handler,
                    () -> MNCallback.safeInvoke(onSuccess, createFromCurrentNetwork()),
                    error -> MNCallback.safeInvoke(onError, error));
        }
        else
        {
            // Any other id, or the case with no current network, is a plain space request whose
            // result is wrapped in a new instance.
            NetworkPresenter.getSpace(handler, spaceId, null, null,
                    result -> MNCallback.safeInvoke(onSuccess, new SpaceInfo(result)),
                    error -> MNCallback.safeInvoke(onError, error));
        }
    }

    public void refetch(SubscriptionHandler handler, MNConsumer<SpaceInfo> onSuccess, MNConsumer<CommandError> onError)
    {
        // Fetches by this instance's own id and copies the fresh fields into it, so every holder
        // of this object sees the update; onSuccess receives this same instance, not the fetched
        // one.
        fetchFromSpaceId(handler, getSpaceId(), space -> {
            data = space.data;
            network = space.network;
            MNCallback.safeInvoke(onSuccess, this);
        }, onError);
    }

    public static String buildMemberCountText(int memberCount)
    {
        // Uses a plural resource, so the count both picks the singular or plural wording and is
        // formatted into it.
        return MBApplication.getContext().getResources()
                .getQuantityString(R.plurals.data_member_count, memberCount, memberCount);
    }

    /** "Public · 12 members": the privacy and the member count. */
    public static String buildInfoText(SpaceInfo space)
    {
        String privacy = SpacePrivacy.Companion.toUserFacingString(space.getPrivacy());
        String members = buildMemberCountText(space.getMemberCount());
        // With no user-facing privacy text, only the count is shown, without the separator.
        return privacy.isEmpty() ? members : privacy + " · " + members;
    }
    //endregion

    //region Fields
    public long getSpaceId()
    {
        // A kept network's numeric id wins; otherwise the text id is parsed.
        return network != null ? network.id : parseId(data.id);
    }

    private static long parseId(String id)
    {
        // A non-numeric id such as "abc" gives 0 instead of throwing, so getSpaceId never fails on
        // bad text.
        try
        {
            return Long.parseLong(id);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public String getSpaceTitle()
    {
        return data.name;
    }

    public String getSpaceSubTitle()
    {
        return data.description;
    }

    public String getAvatarUrl()
    {
        return data.avatarUrl;
    }

    public String getHeaderImageUrl()
    {
        // Falls back to the cover image when no header image is set.
        return data.headerImageUrl.isEmpty() ? data.coverUrl : data.headerImageUrl;
    }

    public String getPrivacy()
    {
        return data.privacy;
    }

    public boolean isSecret()
    {
        return "secret".equals(getPrivacy());
    }

    public String getLocation()
    {
        return data.location;
    }

    public String getCompanyUrl()
    {
        return data.companyUrl;
    }

    public int getMemberCount()
    {
        return data.memberCount;
    }

    public void setMemberCount(int memberCount)
    {
        data.memberCount = memberCount;
    }

    /** One of the SpaceType codes. */
    public int getType()
    {
        // A kept community always reports NETWORK, whatever spaceType holds in data.
        return network != null ? SpaceType.NETWORK : data.spaceType;
    }

    public boolean isAnyOfTypes(int... types)
    {
        // True if getType equals any argument; with no arguments it returns false.
        for (int type : types)
        {
            if (getType() == type) return true;
        }
        return false;
    }

    public ThemeData getTheme()
    {
        // A network uses its own theme; other spaces build one from the two colors that
        // fromSpaceData copied.
        return network != null ? network.getTheme() : new ThemeData(data.headerColor, data.buttonColor);
    }

    /** The network's name for this kind of space ("Circle", "Course", ...). */
    public String getTypeName()
    {
        // Asks the current network, not this space's own network object, for the name of this
        // kind.
        return Community.current().getSiloName(getType());
    }

    public String getSiloName()
    {
        return getTypeName();
    }

    public String getGroupManagementTitle()
    {
        return MBApplication.getContext().getString(R.string.data_manage_space_template, getTypeName());
    }

    public CommunityData getNetwork()
    {
        // Spaces other than the network fall back to the current network for network-wide
        // settings.
        return network != null ? network : Community.current().getData();
    }

    public CommunityData.EnabledFeatures getFeaturesEnabled()
    {
        return getNetwork().enabledFeatures;
    }

    /** Advanced branding with no banner image: the header shows the brand on its color. */
    public boolean isBrandBannerOnColorEnabled()
    {
        // The feature must be on and both banner URLs must be empty; either banner image turns
        // this off.
        CommunityData community = getNetwork();
        return community.enabledFeatures.advancedBranding
                && community.backgroundImageBannerFixedRatioUrl.isEmpty()
                && community.backgroundImageBannerUrl.isEmpty();
    }

    public TopicData getTopic()
    {
        // Builds a fresh TopicData from four fields only; the rest keep a new object's defaults.
        TopicData topic = new TopicData();
        topic.id = getSpaceId();
        topic.name = getSpaceTitle();
        topic.privacy = getPrivacy();
        topic.avatarUrl = getAvatarUrl();
        return topic;
    }

    public CourseData getCourse()
    {
        // Builds a fresh CourseData from three fields only; the rest keep a new object's defaults.
        CourseData course = new CourseData();
        course.id = getSpaceId();
        course.name = getSpaceTitle();
        course.instructorSilo = data.instructorSilo;
        return course;
    }

    public JSVideoSourceData getHeaderVideo()
    {
        return data.headerVideo;
    }

    public boolean hasHeaderVideo()
    {
        return !data.headerVideo.isEmpty();
    }

    public List<String> getLastSeenFeedIds()
    {
        return data.lastSeenFeedIds;
    }

    public int getOverallCourseProgress()
    {
        return data.overallCourseProgress;
    }

    public boolean hasOverviewId()
    {
        // An overview id of 0 marks a space without an overview.
        return data.overviewId != 0;
    }

    public long getOverviewId()
    {
        return data.overviewId;
    }

    public boolean isTableOfContentsDefaultLanding()
    {
        return data.tableOfContentsDefaultLanding;
    }

    public boolean isBillingAddressRequired()
    {
        return data.billingAddressRequired;
    }
    //endregion

    //region Kinds
    public boolean isNetwork()
    {
        return getType() == SpaceType.NETWORK;
    }

    public boolean isCurrentNetwork()
    {
        // Needs both a network type and an id that Community reports as current.
        return isNetwork() && Community.isCurrent(getSpaceId());
    }

    public boolean isCircle()
    {
        return getType() == SpaceType.CIRCLE;
    }

    public boolean isCourse()
    {
        return getType() == SpaceType.COURSE;
    }

    public boolean isTopic()
    {
        return getType() == SpaceType.TOPIC;
    }

    public boolean isPublic()
    {
        return SpacePrivacy.PUBLIC.equals(getPrivacy());
    }

    public boolean isPaid()
    {
        return SpacePrivacy.PAID.equals(getPrivacy());
    }
    //endregion

    //region The signed-in user's standing
    public boolean isMember()
    {
        // For the network, membership is the user's member status; for other spaces, either the
        // space's own flag or the user's joined or followed lists count.
        if (isNetwork()) return User.current().isMember();
        return data.isMemberOfSpace || User.current().isMemberOf(getSpaceId(), getType());
    }

    public void setIsMember(boolean isMember)
    {
        data.isMemberOfSpace = isMember;
    }

    public boolean isHost()
    {
        return data.isHostOfSpace || User.current().isHostOf(getSpaceId());
    }

    public boolean canInvite()
    {
        // Hosts can always invite; members can invite only when the space sets canInvite.
        return isHost() || (isMember() && data.canInvite);
    }

    public boolean hasPendingInviteRequest()
    {
        return data.hasRequestedInvite;
    }

    public void setHasPendingInviteRequest(boolean hasRequest)
    {
        data.hasRequestedInvite = hasRequest;
    }

    public boolean hasPermission(String permission)
    {
        return data.permissions.contains(permission);
    }

    /** Members (and hosts) create the content types the space allows. */
    public boolean canCreate(String contentType)
    {
        // Hosts pass even when they are not members, but the content type must still be in the
        // allowed list.
        return (isMember() || isHost()) && allowedContentTypes().contains(contentType);
    }

    public boolean canCreateAny(String... contentTypes)
    {
        // Stops at the first type that canCreate accepts; with no arguments it returns false.
        for (String type : contentTypes)
        {
            if (canCreate(type)) return true;
        }
        return false;
    }

    private List<String> allowedContentTypes()
    {
        // The network's own list is used only when the community object is kept; a space typed as
        // a network without it uses the list in data.
        return isNetwork() && network != null ? network.contentTypes : data.contentTypes;
    }
    //endregion

    //region Plans
    public boolean hasSuggestedPlan()
    {
        // A bundle with no plans counts as having no suggestion.
        return data.suggestedBundle != null && !data.suggestedBundle.plans.isEmpty();
    }

    public PlanData getSuggestedPlan()
    {
        // Each suggested-plan getter returns an empty default when no bundle came, so callers need
        // not check for null.
        return data.suggestedBundle != null ? data.suggestedBundle.getSuggestedPlan() : new PlanData();
    }

    public BundleData getSuggestedBundle()
    {
        return data.suggestedBundle != null ? data.suggestedBundle : new BundleData();
    }

    public String getSuggestedPlanBundlePlanType()
    {
        return data.suggestedBundle != null ? data.suggestedBundle.planType : "";
    }

    public boolean isSuggestedPlanBundleTypeMultiple()
    {
        // A bundle count of 2 gives true; a count of 1 or 0 gives false.
        return data.bundleCount > 1;
    }
    //endregion

    @Override
    public String toString()
    {
        return "SpaceInfo(" + getSpaceId() + ", " + getSpaceTitle() + ")";
    }
}
