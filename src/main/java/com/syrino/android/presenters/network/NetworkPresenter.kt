/*
 * Each public method maps one backend path and HTTP method onto request(), which builds an OkHttp
 * request and hands it to send(). send() runs the call on OkHttp's threads, parses the answer
 * there with the shared Gson, and posts the result or the CommandError to the main thread. Before
 * any callback runs, waitsForAnswers checks that the calling screen still wants it. Errors go
 * through HttpErrorFlows only when the call allows it. The tokens set on this object are read each
 * time a request is built, so they must be set before the calls that need them.
 */
package com.syrino.android.presenters.network

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.getString
import com.syrino.android.models.data.User
import com.syrino.android.models.data.content.Comment
import com.syrino.android.models.json.data.AnnouncementData
import com.syrino.android.models.json.data.AssetData
import com.syrino.android.models.json.data.CheerData
import com.syrino.android.models.json.data.ChoiceData
import com.syrino.android.models.json.data.EmbeddedLinkData
import com.syrino.android.models.json.data.EventData
import com.syrino.android.models.json.data.EventInstanceData
import com.syrino.android.models.json.data.EventPassData
import com.syrino.android.models.json.data.FeedData
import com.syrino.android.models.json.data.InviteData
import com.syrino.android.models.json.data.ListData
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.models.json.data.MobileAccessToken
import com.syrino.android.models.json.data.PostData
import com.syrino.android.models.json.data.ReferralLinkData
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.models.json.data.SpaceRequestData
import com.syrino.android.models.json.data.UserData
import com.syrino.android.models.json.data.UserPollData
import com.syrino.android.models.json.data.finance.BillingCountryData
import com.syrino.android.models.json.data.finance.BundleData
import com.syrino.android.models.json.data.finance.PaymentsSummaryData
import com.syrino.android.models.json.data.finance.PurchasedBundleData
import com.syrino.android.models.json.data.finance.PurchasedBundleTinyData
import com.syrino.android.models.json.data.finance.SubscriptionData
import com.syrino.android.models.json.data.space.CommunityData
import com.syrino.android.models.json.data.space.TopicData
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.utils.SubscriptionHandler
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.Serializable
import java.lang.reflect.Type
import java.util.Base64
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import timber.log.Timber

/**
 * The app's calls to its backend (Config.serverUrl). Each call answers on the main thread: the
 * parsed answer, or a CommandError with the HTTP status and the server's message (status 1 when
 * the server can't be reached). 401, 402 and 503 start the app's own flows (HttpErrorFlows).
 */
object NetworkPresenter
{
    // One client for every call, so all calls share its connection pool and its default timeouts.
    private val client = OkHttpClient()
    // Gson instances are thread-safe, so this one is shared by the request builder on the caller's
    // thread and by the parsing on OkHttp's threads.
    private val gson = Gson()
    // Every callback, success or error, is posted through this handler, so callers may touch views
    // in them.
    private val mainThread = Handler(Looper.getMainLooper())
    // Media type of every object body request() serializes, and of the empty body it gives POST
    // and PUT calls that have none.
    private val JSON = MediaType.get("application/json; charset=utf-8")

    // The same resources that Config.serverUrl and Config.basicAuth read (Config reaches this
    // class through SharedPrefsConfig and Community, so reading them here keeps the two apart).
    private val serverUrl by lazy { getString(R.string.server_url) }
    // Sent verbatim as the Authorization header by request(); getMaintenanceMessage builds its own
    // request and does not send it.
    private val basicAuth by lazy { getString(R.string.basic_auth) }
    // Only getFeed uses this fixed page size; the space and member feeds take their limit from the
    // caller.
    private const val FEED_ITEMS_PER_PAGE = 10

    // Set by AppSession: the app token from the config and the user token of the current network.
    internal var appToken: String? = null
    // request() reads both tokens when it builds each call, and a null token leaves its header
    // out. A token changed later does not affect a call that was already built.
    internal var userToken: String? = null

    //region Spaces, topics and membership

    @JvmStatic
    fun getNetwork(handler: SubscriptionHandler, networkId: Long, onSuccess: MNConsumer<CommunityData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "networks/$networkId", null, CommunityData::class.java, onSuccess, onError)

    // Since startsFlows keeps its default of true here, a 401 goes to the session-expired flow
    // instead of straight to onError.
    @JvmStatic
    fun getCurrentUser(handler: SubscriptionHandler, onSuccess: MNConsumer<UserData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "me", null, UserData::class.java, onSuccess, onError)

    /** Saves the user's edited fields; a new avatar or cover goes up as PNG. */
    @JvmStatic
    fun updateCurrentUser(handler: SubscriptionHandler, changes: HashMap<String, Any>, newAvatar: Bitmap?, newBackground: Bitmap?,
                          newCannedBackground: String?, onSuccess: MNConsumer<UserData>, onError: MNConsumer<CommandError>) =
        request(handler, "PUT", "me", mapOf("changes" to changes, "avatar" to newAvatar?.let { png(it) }, "background" to newBackground?.let { png(it) },
                                             "canned_background" to newCannedBackground), UserData::class.java, onSuccess, onError)

    /** Sign-up: creates the member of the network (the avatar goes up as PNG); the answer is a session, as sign-in's. */
    @JvmStatic
    fun <T> createMember(handler: SubscriptionHandler, networkId: Long, email: String, password: String, fullName: String, acceptedPrivacyPolicy: Boolean,
                         avatar: Bitmap?, type: Type, onSuccess: MNConsumer<T>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "networks/$networkId/members", mapOf("email" to email, "password" to password, "name" to fullName,
                                                                     "accepted_privacy_policy" to acceptedPrivacyPolicy, "avatar" to avatar?.let { png(it) }),
                type, onSuccess, onError, false)

    // query() drops whichever token is null. For example, referral "abc" with no invite gives
    // "spaces/5?referral=abc", and with both null the path is just "spaces/5".
    @JvmStatic
    fun getSpace(handler: SubscriptionHandler, spaceId: Long, referralToken: String?, inviteToken: String?,
                 onSuccess: MNConsumer<SearchResultData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "spaces/$spaceId" + query("referral" to referralToken, "invite" to inviteToken), null,
                SearchResultData::class.java, onSuccess, onError)

    // Reads the same path that getSpace reads, without the referral and invite parameters, and
    // parses the answer as the same SearchResultData.
    @JvmStatic
    fun getTopic(handler: SubscriptionHandler, topicId: Long, onSuccess: MNConsumer<SearchResultData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "spaces/$topicId", null, SearchResultData::class.java, onSuccess, onError)

    /** The network's spaces of a type on a discovery tab: 0 all, 1 top, 2 nearby, 3 yours. */
    @JvmStatic
    fun getSpaces(handler: SubscriptionHandler, networkId: Long, spaceType: String?, tab: Int, page: Int, limit: Int,
                  onSuccess: MNConsumer<ListData<SearchResultData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "networks/$networkId/spaces" + query("type" to spaceType, "tab" to tab, "page" to page, "limit" to limit),
                null, listOf(SearchResultData::class.java), onSuccess, onError)

    /** Spaces, members and posts whose text holds [text]. */
    @JvmStatic
    fun search(handler: SubscriptionHandler, spaceId: Long, text: String, page: Int, limit: Int,
               onSuccess: MNConsumer<ListData<SearchResultData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "spaces/$spaceId/search" + query("q" to text, "page" to page, "limit" to limit),
                null, listOf(SearchResultData::class.java), onSuccess, onError)

    // A POST with no body; request() sends an empty JSON body, and the answer is parsed as
    // UserData.
    @JvmStatic
    fun joinCircle(handler: SubscriptionHandler, spaceId: Long, onSuccess: MNConsumer<UserData>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "spaces/$spaceId/join", null, UserData::class.java, onSuccess, onError)

    // Sends the same POST to the same join path as joinCircle, and its answer is also parsed as
    // UserData.
    @JvmStatic
    fun joinCourse(handler: SubscriptionHandler, spaceId: Long, onSuccess: MNConsumer<UserData>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "spaces/$spaceId/join", null, UserData::class.java, onSuccess, onError)

    // The answer is the created request, parsed as SpaceRequestData.
    @JvmStatic
    fun requestInviteForSpace(handler: SubscriptionHandler, spaceId: Long, onSuccess: MNConsumer<SpaceRequestData>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "spaces/$spaceId/invite-requests", null, SpaceRequestData::class.java, onSuccess, onError)

    // A GET with no parameters; the whole answer becomes one ReferralLinkData.
    @JvmStatic
    fun getReferralLink(handler: SubscriptionHandler, spaceId: Long, onSuccess: MNConsumer<ReferralLinkData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "spaces/$spaceId/referral", null, ReferralLinkData::class.java, onSuccess, onError)

    // [token] is put into the path as it is; only the query values go through query()'s encoding.
    @JvmStatic
    fun getInviteToken(handler: SubscriptionHandler, networkId: Long, token: String, onSuccess: MNConsumer<InviteData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "networks/$networkId/invites/$token", null, InviteData::class.java, onSuccess, onError)

    // The ids are sent as a JSON array under "ids". The answer is parsed as Any, so its contents
    // aren't typed.
    @JvmStatic
    fun updateSpaceLastSeen(handler: SubscriptionHandler, spaceId: Long, feedIds: List<String>, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "spaces/$spaceId/seen", mapOf("ids" to feedIds), Any::class.java, onSuccess, onError)

    // A POST with no body, which gets an empty JSON body from request().
    @JvmStatic
    fun updateSpaceTableOfContentsSeen(handler: SubscriptionHandler, spaceId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "spaces/$spaceId/contents/seen", null, Any::class.java, onSuccess, onError)

    // Each id is marked followed on User.current() only once the server agrees. Because the
    // marking is inside the success callback, it is skipped when the screen no longer waits for
    // answers. An error marks nothing.
    @JvmStatic
    fun followTopics(handler: SubscriptionHandler, topicIds: List<Long>, onSuccess: MNConsumer<ListData<TopicData>>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "topics/follow", mapOf("ids" to topicIds), listOf(TopicData::class.java),
                recorded(onSuccess) { topicIds.forEach { User.current().markTopicFollowed(it, true) } }, onError)

    // Same path shape as followTopics, but a DELETE on one topic; on success the topic is marked
    // unfollowed before the caller's callback runs.
    @JvmStatic
    fun unfollowTopic(handler: SubscriptionHandler, topicId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "DELETE", "topics/$topicId/follow", null, Any::class.java, recorded(onSuccess) { User.current().markTopicFollowed(topicId, false) }, onError)

    // Unlike following, blocking records nothing on User.current(); the caller gets the server's
    // answer and nothing more.
    @JvmStatic
    fun blacklistTopic(handler: SubscriptionHandler, topicId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "topics/$topicId/block", null, Any::class.java, onSuccess, onError)

    // The DELETE on the block path that blacklistTopic POSTs to; nothing is recorded locally.
    @JvmStatic
    fun unBlacklistTopic(handler: SubscriptionHandler, topicId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "DELETE", "topics/$topicId/block", null, Any::class.java, onSuccess, onError)

    //endregion

    //region Feeds and posts

    @JvmStatic
    @JvmOverloads
    fun getFeed(handler: SubscriptionHandler, onSuccess: MNConsumer<ListData<FeedData>>, onError: MNConsumer<CommandError>,
                offset: Int, filter: String?, search: String?, sort: String? = null) =
        request(handler, "GET", "feed" + query("offset" to offset, "limit" to FEED_ITEMS_PER_PAGE, "filter" to filter, "search" to search, "sort" to sort),
                null, listOf(FeedData::class.java), onSuccess, onError)

    // A null [offset] is left out of the query (e.g. limit 20 only gives "?limit=20"); the items
    // are parsed as ListData<FeedData>.
    @JvmStatic
    fun getSpaceFeed(handler: SubscriptionHandler, spaceId: Long, onSuccess: MNConsumer<ListData<FeedData>>, onError: MNConsumer<CommandError>,
                     limit: Int, offset: Int?, filter: String?, search: String?) =
        request(handler, "GET", "spaces/$spaceId/feed" + query("limit" to limit, "offset" to offset, "filter" to filter, "search" to search),
                null, listOf(FeedData::class.java), onSuccess, onError)

    // A null [spaceId] leaves out the "space" parameter; limit and offset are always sent.
    @JvmStatic
    fun getMemberFeed(handler: SubscriptionHandler, memberId: Long, spaceId: Long?, limit: Int, offset: Int,
                      onSuccess: MNConsumer<ListData<FeedData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "members/$memberId/feed" + query("space" to spaceId, "limit" to limit, "offset" to offset),
                null, listOf(FeedData::class.java), onSuccess, onError)

    // A single PostData, parsed from the whole answer body.
    @JvmStatic
    fun getPost(handler: SubscriptionHandler, postId: Long, onSuccess: MNConsumer<PostData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "posts/$postId", null, PostData::class.java, onSuccess, onError)

    // The answer is parsed as PostData, even though onSuccess is typed for Any, so the caller
    // receives a PostData. A null imageId is still written into the body map.
    @JvmStatic
    fun createPost(handler: SubscriptionHandler, postType: String, pollType: String, title: String, text: String, spaceIds: List<Long>, imageId: Long?,
                   onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "posts", mapOf("post_type" to postType, "poll_type" to pollType, "title" to title, "text" to text, "space_ids" to spaceIds, "image_id" to imageId),
                PostData::class.java, onSuccess, onError)

    // A PUT with the same fields as createPost except the post and poll types; its answer is
    // parsed as PostData too.
    @JvmStatic
    fun updatePost(handler: SubscriptionHandler, postId: Long, title: String, text: String, spaceIds: List<Long>, imageId: Long?,
                   onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "PUT", "posts/$postId", mapOf("title" to title, "text" to text, "space_ids" to spaceIds, "image_id" to imageId),
                PostData::class.java, onSuccess, onError)

    /** The member's vote: a choice, or a value for percentage and hot/cold polls. */
    @JvmStatic
    fun answerPoll(handler: SubscriptionHandler, postId: Long, choice: ChoiceData, onSuccess: MNConsumer<UserPollData>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "posts/$postId/votes", mapOf("choice_id" to choice.id, "value" to choice.value), UserPollData::class.java, onSuccess, onError)

    /** An image streamed up; [isMainImage] when it may become the post's main image. */
    @JvmStatic
    fun uploadAsset(handler: SubscriptionHandler, body: RequestBody, name: String, style: String, isMainImage: Boolean,
                    onSuccess: MNConsumer<AssetData>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "uploads" + query("name" to name, "style" to style, "main" to isMainImage), body, AssetData::class.java, onSuccess, onError)

    // The body is sent as given, without re-serialization, because request() passes any
    // RequestBody through untouched. Only the name goes in the query, with no style or main flag.
    @JvmStatic
    fun uploadFile(handler: SubscriptionHandler, body: RequestBody, name: String, onSuccess: MNConsumer<AssetData>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "uploads" + query("name" to name), body, AssetData::class.java, onSuccess, onError)

    // The answer is parsed into the MorePostsData class nested below, whose "next" field holds the
    // following post.
    @JvmStatic
    fun getMorePosts(handler: SubscriptionHandler, postId: Long, onSuccess: MNConsumer<MorePostsData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "posts/$postId/more", null, MorePostsData::class.java, onSuccess, onError)

    // A null [pinnedType] leaves out the "type" parameter, which gives the pinned items of every
    // type.
    @JvmStatic
    fun getPinnedItems(handler: SubscriptionHandler, spaceId: Long, page: Int, limit: Int, pinnedType: String?,
                       onSuccess: MNConsumer<ListData<SearchResultData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "spaces/$spaceId/pinned" + query("page" to page, "limit" to limit, "type" to pinnedType),
                null, listOf(SearchResultData::class.java), onSuccess, onError)

    // Pages through the user's saved posts; the items are parsed as PostData, not
    // SearchResultData.
    @JvmStatic
    fun getSavedPosts(handler: SubscriptionHandler, page: Int, limit: Int, onSuccess: MNConsumer<ListData<PostData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "saved" + query("page" to page, "limit" to limit), null, listOf(PostData::class.java), onSuccess, onError)

    /** Mutes or reports a post (the reason tells which), or takes that back. */
    @JvmStatic
    fun blacklistPost(handler: SubscriptionHandler, postId: Long, reason: String, isBlacklisting: Boolean,
                      onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, if (isBlacklisting) "POST" else "DELETE", "posts/$postId/blacklist", mapOf("reason" to reason), Any::class.java, onSuccess, onError)

    /** The members that [text] @mentions who can't see the post. */
    @JvmStatic
    fun getMembersWithoutAccess(handler: SubscriptionHandler, postId: Long, text: String,
                                onSuccess: MNConsumer<ListData<MemberData>>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "posts/$postId/mentions", mapOf("text" to text), listOf(MemberData::class.java), onSuccess, onError)

    //region Comments

    /** A page of a post's root comments ([parentId] 0) or of one comment's replies; with [commentId], the page that holds it. */
    @JvmStatic
    fun getComments(handler: SubscriptionHandler, postId: Long, parentId: Long, page: Int, limit: Int, commentId: Long?,
                    onSuccess: MNConsumer<ListData<Comment>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "posts/$postId/comments" + query("parent" to parentId, "page" to page, "limit" to limit, "comment" to commentId),
                null, listOf(Comment::class.java), onSuccess, onError)

    // Every field is sent, [assetId] and [link] included, since none of them can be null; the
    // answer is the created Comment.
    @JvmStatic
    fun createComment(handler: SubscriptionHandler, postId: Long, parentId: Long, text: String, assetId: Long, link: String,
                      onSuccess: MNConsumer<Comment>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "posts/$postId/comments", mapOf("parent_id" to parentId, "text" to text, "asset_id" to assetId, "link" to link),
                Comment::class.java, onSuccess, onError)

    // A PUT that carries the attachment fields and the [deleteAttachment] flag side by side; the
    // answer is the updated Comment.
    @JvmStatic
    fun updateComment(handler: SubscriptionHandler, commentId: Long, text: String, assetId: Long, link: String, deleteAttachment: Boolean,
                      onSuccess: MNConsumer<Comment>, onError: MNConsumer<CommandError>) =
        request(handler, "PUT", "comments/$commentId", mapOf("text" to text, "asset_id" to assetId, "link" to link, "delete_attachment" to deleteAttachment),
                Comment::class.java, onSuccess, onError)

    // DELETE with a null body, which OkHttp allows for that method, so no body is sent.
    @JvmStatic
    fun deleteComment(handler: SubscriptionHandler, commentId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "DELETE", "comments/$commentId", null, Any::class.java, onSuccess, onError)

    // [cheering] picks the method on one path: true POSTs a cheer, and false DELETEs it.
    @JvmStatic
    fun cheerComment(handler: SubscriptionHandler, commentId: Long, cheering: Boolean, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, if (cheering) "POST" else "DELETE", "comments/$commentId/cheers", null, Any::class.java, onSuccess, onError)

    //endregion

    @JvmStatic
    fun savePost(handler: SubscriptionHandler, postId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "posts/$postId/save", null, Any::class.java, onSuccess, onError)

    // The DELETE counterpart of savePost on the same "save" path, sent with no body.
    @JvmStatic
    fun removeSavedPost(handler: SubscriptionHandler, postId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "DELETE", "posts/$postId/save", null, Any::class.java, onSuccess, onError)

    // Adding a cheer is answered with CheerData, while unCheerPost's answer is left untyped.
    @JvmStatic
    fun cheerPost(handler: SubscriptionHandler, postId: Long, onSuccess: MNConsumer<CheerData>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "posts/$postId/cheers", null, CheerData::class.java, onSuccess, onError)

    // The DELETE on the same cheers path that cheerPost POSTs to.
    @JvmStatic
    fun unCheerPost(handler: SubscriptionHandler, postId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "DELETE", "posts/$postId/cheers", null, Any::class.java, onSuccess, onError)

    // A DELETE with no body; the answer is parsed as Any.
    @JvmStatic
    fun deletePost(handler: SubscriptionHandler, postId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "DELETE", "posts/$postId", null, Any::class.java, onSuccess, onError)

    // A single AnnouncementData, fetched by id.
    @JvmStatic
    fun getAnnouncement(handler: SubscriptionHandler, announcementId: Long, onSuccess: MNConsumer<AnnouncementData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "announcements/$announcementId", null, AnnouncementData::class.java, onSuccess, onError)

    /** Both callbacks also get the link that was asked for. */
    @JvmStatic
    fun resolveEmbeddedLink(handler: SubscriptionHandler, url: String, mode: String,
                            onSuccess: MNBiConsumer<String, EmbeddedLinkData>, onError: MNBiConsumer<String, CommandError>) =
        request(handler, "GET", "links/resolve" + query("url" to url, "mode" to mode), null, EmbeddedLinkData::class.java,
                MNConsumer<EmbeddedLinkData> { onSuccess.accept(url, it) }, MNConsumer { onError.accept(url, it) })

    //endregion

    //region Events

    /** [after] is the index of the last row already shown (null for the first page). */
    @JvmStatic
    fun getSpaceEventInstances(handler: SubscriptionHandler, spaceId: Long, type: String, after: String?, limit: Int,
                               onSuccess: MNConsumer<ListData<EventInstanceData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "spaces/$spaceId/events" + query("type" to type, "after" to after, "limit" to limit),
                null, listOf(EventInstanceData::class.java), onSuccess, onError)

    // Fixes the type to "yours" and always sends the space. Paging works as in
    // getSpaceEventInstances, with [after] left out when null.
    @JvmStatic
    fun getMemberEventInstances(handler: SubscriptionHandler, spaceId: Long, memberId: Long, after: String?, limit: Int,
                                onSuccess: MNConsumer<ListData<EventInstanceData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "members/$memberId/events" + query("space" to spaceId, "type" to "yours", "after" to after, "limit" to limit),
                null, listOf(EventInstanceData::class.java), onSuccess, onError)

    // A null [instanceIndex] leaves out the "instance" parameter; rsvp, page and limit are always
    // sent.
    @JvmStatic
    fun getEventMembersByRSVP(handler: SubscriptionHandler, eventId: Long, rsvp: String, page: Int, limit: Int, instanceIndex: String?,
                              onSuccess: MNConsumer<ListData<MemberData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "events/$eventId/members" + query("rsvp" to rsvp, "page" to page, "limit" to limit, "instance" to instanceIndex),
                null, listOf(MemberData::class.java), onSuccess, onError)

    // The answer is a list, even though the name points to a single event.
    @JvmStatic
    fun getSpaceTopUpcomingEvent(handler: SubscriptionHandler, spaceId: Long, onSuccess: MNConsumer<ListData<EventInstanceData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "spaces/$spaceId/events/top", null, listOf(EventInstanceData::class.java), onSuccess, onError)

    // A POST with no body, which gets an empty JSON body from request().
    @JvmStatic
    fun markEventsSeen(handler: SubscriptionHandler, spaceId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "spaces/$spaceId/events/seen", null, Any::class.java, onSuccess, onError)

    /** The event as seen at one of its instances. */
    @JvmStatic
    fun getEventInstance(handler: SubscriptionHandler, eventId: Long, index: String, onSuccess: MNConsumer<EventData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "events/$eventId/instance" + query("index" to index), null, EventData::class.java, onSuccess, onError)

    /** The event at the instance before or after [index] ([direction] "previous" or "next"). */
    @JvmStatic
    fun getAdjacentEventInstance(handler: SubscriptionHandler, eventId: Long, index: String, direction: String,
                                 onSuccess: MNConsumer<EventData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "events/$eventId/instance" + query("index" to index, "direction" to direction), null, EventData::class.java, onSuccess, onError)

    // [index] is sent under the query name "instance".
    @JvmStatic
    fun getEventPass(handler: SubscriptionHandler, eventId: Long, index: String, onSuccess: MNConsumer<EventPassData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "events/$eventId/pass" + query("instance" to index), null, EventPassData::class.java, onSuccess, onError)

    // Sends the instance index and the response in a JSON body; the answer is that instance,
    // updated.
    @JvmStatic
    fun rsvpEvent(handler: SubscriptionHandler, eventId: Long, index: String, response: String,
                  onSuccess: MNConsumer<EventInstanceData>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "events/$eventId/rsvps", mapOf("index" to index, "response" to response), EventInstanceData::class.java, onSuccess, onError)

    /** [instance] is the index of the one instance to delete, or "" for the whole event. */
    @JvmStatic
    fun deleteEvent(handler: SubscriptionHandler, eventId: Long, instance: Any, notifyRsvps: List<String>, message: String,
                    onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "DELETE", "events/$eventId" + query("instance" to instance.toString().ifEmpty { null }),
                mapOf("notify" to notifyRsvps, "message" to message), Any::class.java, onSuccess, onError)

    //endregion

    //region Members, conversations, notifications

    @JvmStatic
    fun getMember(handler: SubscriptionHandler, memberId: Long, onSuccess: MNConsumer<MemberData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "members/$memberId", null, MemberData::class.java, onSuccess, onError)

    // [search] is percent-encoded by query(), so text such as "a&b" arrives as a single value.
    @JvmStatic
    fun searchMembers(handler: SubscriptionHandler, search: String, page: Int, limit: Int,
                      onSuccess: MNConsumer<ListData<MemberData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "members" + query("search" to search, "page" to page, "limit" to limit), null,
                listOf(MemberData::class.java), onSuccess, onError)

    /** What the server agreed to is recorded on the signed-in member before the caller hears of it. */
    private fun <T> recorded(onSuccess: MNConsumer<T>, record: () -> Unit) = MNConsumer<T> { record(); onSuccess.accept(it) }

    // On success the member is marked followed on User.current() before the caller's callback
    // runs. This is skipped when the screen no longer waits for answers.
    @JvmStatic
    fun followUser(handler: SubscriptionHandler, memberId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "members/$memberId/follow", null, Any::class.java, recorded(onSuccess) { User.current().markMemberFollowed(memberId, true) }, onError)

    // The DELETE on the follow path; on success the member is marked not followed.
    @JvmStatic
    fun unFollowUser(handler: SubscriptionHandler, memberId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "DELETE", "members/$memberId/follow", null, Any::class.java, recorded(onSuccess) { User.current().markMemberFollowed(memberId, false) }, onError)

    // On success the member is marked blocked on User.current(), through the same recorded()
    // wrapper as following.
    @JvmStatic
    fun blacklistMember(handler: SubscriptionHandler, memberId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "members/$memberId/block", null, Any::class.java, recorded(onSuccess) { User.current().markMemberBlocked(memberId, true) }, onError)

    // On success the member is marked unblocked; an error leaves User.current() unchanged.
    @JvmStatic
    fun unBlacklistMember(handler: SubscriptionHandler, memberId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "DELETE", "members/$memberId/block", null, Any::class.java, recorded(onSuccess) { User.current().markMemberBlocked(memberId, false) }, onError)

    // The members tied to one notification, as ListData<MemberData>.
    @JvmStatic
    fun getNotificationMembers(handler: SubscriptionHandler, notificationId: Long, onSuccess: MNConsumer<ListData<MemberData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "notifications/$notificationId/members", null, listOf(MemberData::class.java), onSuccess, onError)

    // The item type is Any, so Gson leaves each conversation as its untyped values (maps, lists,
    // strings, numbers).
    @JvmStatic
    fun getConversations(handler: SubscriptionHandler, onSuccess: MNConsumer<ListData<Any>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "conversations", null, listOf(Any::class.java), onSuccess, onError)

    // A POST with no body, which gets an empty JSON body from request().
    @JvmStatic
    fun archiveConversation(handler: SubscriptionHandler, conversationId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "POST", "conversations/$conversationId/archive", null, Any::class.java, onSuccess, onError)

    // A GET on the signed-in user's path, parsed as MobileAccessToken.
    @JvmStatic
    fun getMobileUserAccessToken(handler: SubscriptionHandler, onSuccess: MNConsumer<MobileAccessToken>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "me/access-token", null, MobileAccessToken::class.java, onSuccess, onError)

    /** The maintenance text at [url]; an empty text when it can't be had. */
    @JvmStatic
    fun getMaintenanceMessage(handler: SubscriptionHandler, url: String, onSuccess: MNConsumer<String>) =
        send(handler, Request.Builder().url(url).build(), String::class.java, onSuccess, MNConsumer { onSuccess.accept("") }, false)

    //endregion

    //region Bundles, purchases and billing

    @JvmStatic
    fun getBundle(handler: SubscriptionHandler, bundleId: Long, onSuccess: MNConsumer<BundleData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "bundles/$bundleId", null, BundleData::class.java, onSuccess, onError)

    // Same answer type as the other getBundle, but read from under a network's path.
    @JvmStatic
    fun getBundle(handler: SubscriptionHandler, networkId: Long, bundleId: Long, onSuccess: MNConsumer<BundleData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "networks/$networkId/bundles/$bundleId", null, BundleData::class.java, onSuccess, onError)

    // A purchase read by its purchase id, not by its bundle id.
    @JvmStatic
    fun getPurchasedBundle(handler: SubscriptionHandler, purchaseId: Long, onSuccess: MNConsumer<PurchasedBundleData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "purchases/$purchaseId", null, PurchasedBundleData::class.java, onSuccess, onError)

    // A DELETE on the purchase, not on the bundle.
    @JvmStatic
    fun cancelBundle(handler: SubscriptionHandler, purchaseId: Long, onSuccess: MNConsumer<Any>, onError: MNConsumer<CommandError>) =
        request(handler, "DELETE", "purchases/$purchaseId", null, Any::class.java, onSuccess, onError)

    // Asks for up to 500 countries in a single call, with no page parameter.
    @JvmStatic
    fun getBillingCountries(handler: SubscriptionHandler, onSuccess: MNConsumer<ListData<BillingCountryData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "billing/countries" + query("limit" to 500), null, listOf(BillingCountryData::class.java), onSuccess, onError)

    /** The tax in cents on a plan for a billing address (none with a tax exemption id). */
    @JvmStatic
    fun getTaxAmount(handler: SubscriptionHandler, planId: Long, countryCode: String, zipCode: String, taxId: String?,
                     onSuccess: MNConsumer<Long>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "billing/tax" + query("plan" to planId, "country" to countryCode, "zip" to zipCode, "tax_id" to taxId),
                null, java.lang.Long::class.java, onSuccess, onError)

    // A single summary object, read with no parameters.
    @JvmStatic
    fun getPaymentsSummary(handler: SubscriptionHandler, onSuccess: MNConsumer<PaymentsSummaryData>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "payments/summary", null, PaymentsSummaryData::class.java, onSuccess, onError)

    // A single page parameter; the page size is left to the server.
    @JvmStatic
    fun getSubscriptions(handler: SubscriptionHandler, page: Int, onSuccess: MNConsumer<ListData<PurchasedBundleTinyData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "payments/subscriptions" + query("page" to page), null, listOf(PurchasedBundleTinyData::class.java), onSuccess, onError)

    // Same answer type and paging as getSubscriptions, from the purchases path.
    @JvmStatic
    fun getPurchases(handler: SubscriptionHandler, page: Int, onSuccess: MNConsumer<ListData<PurchasedBundleTinyData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "payments/purchases" + query("page" to page), null, listOf(PurchasedBundleTinyData::class.java), onSuccess, onError)

    // Same answer type and paging as getSubscriptions, from the free path.
    @JvmStatic
    fun getFree(handler: SubscriptionHandler, page: Int, onSuccess: MNConsumer<ListData<PurchasedBundleTinyData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "payments/free" + query("page" to page), null, listOf(PurchasedBundleTinyData::class.java), onSuccess, onError)

    // Paged like the other payment lists, but the items are SubscriptionData.
    @JvmStatic
    fun getUpcomingCharges(handler: SubscriptionHandler, page: Int, onSuccess: MNConsumer<ListData<SubscriptionData>>, onError: MNConsumer<CommandError>) =
        request(handler, "GET", "payments/upcoming" + query("page" to page), null, listOf(SubscriptionData::class.java), onSuccess, onError)

    //endregion

    //region Requests

    /** A call to the backend, signed with the app's and the user's tokens. */
    @JvmStatic
    @JvmOverloads
    fun <T> request(handler: SubscriptionHandler, method: String, path: String, body: Any?, type: Type,
                    onSuccess: MNConsumer<T>, onError: MNConsumer<CommandError>, startsFlows: Boolean = true)
    {
        // The body rule: a RequestBody goes as is, any other object is serialized to JSON, and a
        // null body becomes an empty JSON body for POST and PUT and no body for the others. OkHttp
        // rejects POST or PUT without a body and GET with one, so GET calls must pass null. The
        // URL is serverUrl + "/api/" + path, so the resource should not end with a slash.
        val builder = Request.Builder()
            .url(serverUrl + "/api/" + path)
            .method(method, body?.let { it as? RequestBody ?: RequestBody.create(JSON, gson.toJson(it)) }
                ?: if (method == "POST" || method == "PUT") RequestBody.create(JSON, "") else null)
            .header("Authorization", basicAuth)
        // The header is only added when a token is set, so calls made before AppSession sets the
        // tokens go out without it.
        appToken?.let { builder.header("X-App-Token", it) }
        // Same rule as the app token: a null user token, as before sign-in, means no header.
        userToken?.let { builder.header("X-User-Token", it) }
        // startsFlows is passed through; createMember and the server log call turn it off, so
        // their errors go straight to onError.
        send(handler, builder.build(), type, onSuccess, onError, startsFlows)
    }

    // Shared by request() and getMaintenanceMessage; the latter passes a bare Request to an
    // absolute URL with no auth headers.
    private fun <T> send(handler: SubscriptionHandler, request: Request, type: Type,
                         onSuccess: MNConsumer<T>, onError: MNConsumer<CommandError>, startsFlows: Boolean)
    {
        // The logged URL includes the query, search text among it.
        Timber.v("%s %s", request.method(), request.url())
        // enqueue returns at once. Both overrides run on OkHttp's threads, which is why every
        // result is posted to mainThread.
        client.newCall(request).enqueue(object : Callback
        {
            // Reached when there is no answer at all, such as no connection, a timeout or a
            // cancelled call. An HTTP error status does not come here.
            override fun onFailure(call: Call, e: IOException)
            {
                // The logged message is the IOException's own text; the user sees the connection
                // resource text instead.
                Timber.w("%s %s failed: %s", request.method(), request.url(), e.message)
                // Passes startsFlows false, so an unreachable server never starts the 401, 402 or
                // 503 flows and always reaches onError with STATUS_NETWORK.
                fail(handler, CommandError(CommandError.STATUS_NETWORK, getString(R.string.error_connection)), onError, false)
            }

            // Runs on an OkHttp thread. The body is read and parsed here, before anything is
            // posted.
            override fun onResponse(call: Call, response: Response)
            {
                // Reads the whole body into memory and closes it; a missing body becomes "".
                val text = response.body()?.string().orEmpty()
                // isSuccessful is any code from 200 to 299; everything else goes down the error
                // branch.
                if (!response.isSuccessful)
                {
                    // An empty or non-JSON body makes Gson fail or return null, so the message is
                    // null and the HTTP reason phrase is used instead.
                    val message = runCatching { gson.fromJson(text, ErrorBody::class.java).message }.getOrNull()
                    // For example, a 404 whose body is {"message":"No such post"} gives
                    // CommandError(404, "No such post"), and a 402 goes to the payment flow if
                    // startsFlows is set.
                    fail(handler, CommandError(response.code(), message ?: response.message()), onError, startsFlows)
                    return
                }
                // When the type is String, the raw text is returned without Gson, as
                // getMaintenanceMessage needs. For other types, Gson returns null on an empty
                // body, so onSuccess can receive null.
                val result = runCatching { if (type == String::class.java) text else gson.fromJson<T>(text, type) }
                // Whether the screen waits is checked when the post runs on the main thread, not
                // when the call was sent.
                result.onSuccess { mainThread.post { if (waitsForAnswers(handler)) MNCallback.safeInvoke(onSuccess, it as T) } }
                // A body that does not parse is reported as STATUS_CLIENT with the parser's
                // message, and it never starts a flow.
                result.onFailure { fail(handler, CommandError.genericClientError(it.message), onError, false) }
            }
        })
    }

    // Error paths always end here, so errors, like successes, reach the caller on the main thread.
    private fun fail(handler: SubscriptionHandler, error: CommandError, onError: MNConsumer<CommandError>, startsFlows: Boolean)
    {
        // Both the check and the callback run inside the post, so they see the screen state at
        // delivery time.
        mainThread.post {
            // A screen that has gone away gets neither the flow nor onError, so the error is
            // dropped without a trace apart from the log.
            if (!waitsForAnswers(handler)) return@post
            // With startsFlows, HttpErrorFlows may hand the error on to onError or keep it for
            // 401, 402 and 503. Without it, onError always gets the error.
            if (startsFlows) HttpErrorFlows.dispatch(handler, error, onError) else MNCallback.safeInvoke(onError, error)
        }
    }

    /**
     * A screen of an activity that is no longer the app's (closed, or replaced by a new one) waits for
     * nothing, nor does one whose view is gone (a screen covered by another and kept for Back).
     */
    private fun waitsForAnswers(handler: SubscriptionHandler): Boolean
    {
        // If reading the main activity throws, current is null. Then no Fragment or Activity
        // handler waits, and only other handlers get answers.
        val current = runCatching { MBApplication.getMainActivity() }.getOrNull()
        // The Fragment case is tested first, so a fragment is judged by its host activity and its
        // view.
        return when (handler)
        {
            is Fragment -> handler.activity != null && handler.activity === current && handler.view != null
            is Activity -> handler === current
            else -> true
        }
    }

    // Compresses to PNG at quality 100, then Base64-encodes the bytes into one string with no line
    // breaks, ready to go into the JSON body map.
    private fun png(bitmap: Bitmap): String =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray().let { Base64.getEncoder().encodeToString(it) }

    // Inside this object, calls to listOf(x::class.java) resolve to this member rather than
    // Kotlin's listOf. They give the type ListData<x>, so Gson fills typed items and not bare
    // maps.
    private fun listOf(itemType: Type): Type = TypeToken.getParameterized(ListData::class.java, itemType).type

    // Returns "" when every value is null, so callers can always append the result to the path.
    private fun query(vararg params: Pair<String, Any?>): String
    {
        // The base URL only lends HttpUrl's query encoder; only the encoded query is kept.
        val url = HttpUrl.get("http://q/").newBuilder()
        // Null values are dropped; the others go through toString, so Booleans become
        // "true"/"false" and numbers become their digits.
        params.filter { it.second != null }.forEach { url.addQueryParameter(it.first, it.second.toString()) }
        // For example, query("type" to null, "tab" to 2, "page" to 0) gives "?tab=2&page=0", and
        // query("q" to "a&b") gives "?q=a%26b".
        return url.build().encodedQuery()?.let { "?$it" } ?: ""
    }

    // Gson fills these fields by name from the error JSON; only message is read, by the error
    // branch of send().
    private class ErrorBody(val status: Int, val message: String?)

    /** The post after an article in its space ("next" is empty after the last one). */
    class MorePostsData : Serializable
    {
        // Gson overwrites the field only when the answer has a "next" key, so without one the
        // empty PostData stays and the field is not left unset.
        @JvmField var next: PostData = PostData()
    }

    //endregion
}
