/*
 * Holds one search or discovery result read by Gson, with a string id and a type string that the
 * isPost, isCircle, isCourse, isTopic and isMember checks compare against. The topic property
 * rebuilds a TopicData from the shared space fields. The companion factories go the other way:
 * they wrap a PostData or a MemberData as a result so it can sit in the same lists, as
 * DiscoveryGroupData does for members.
 */
package com.syrino.android.models.json.data

import com.google.gson.annotations.SerializedName
import com.syrino.android.models.json.data.finance.BundleData
import com.syrino.android.models.json.data.space.TopicData
import com.syrino.android.models.json.data.webui.JSVideoSourceData
import java.io.Serializable

/**
 * One search or discovery result: a space (circle, course, topic, segment, network), a member or
 * a post, told apart by its type. Space results carry the space's fields.
 */
class SearchResultData : Serializable
{
    // The id is a string even when it is numeric: topic parses it back into a number, and
    // createFromPost and createFromMember turn longs into it.
    @JvmField var id: String = ""
    @JvmField var type: String = ""
    @JvmField var name: String = ""
    @JvmField var description: String = ""
    @SerializedName("avatar_url") @JvmField var avatarUrl: String = ""
    @SerializedName("cover_url") @JvmField var coverUrl: String = ""
    @JvmField var privacy: String = ""
    @SerializedName("space_type") @JvmField var spaceType: Int = 0
    @SerializedName("member_count") @JvmField var memberCount: Int = 0
    @SerializedName("header_color") @JvmField var headerColor: String = ""
    @SerializedName("button_color") @JvmField var buttonColor: String = ""
    @SerializedName("has_requested_invite") @JvmField var hasRequestedInvite: Boolean = false
    @SerializedName("is_member") @JvmField var isMemberOfSpace: Boolean = false
    @SerializedName("is_host") @JvmField var isHostOfSpace: Boolean = false
    @SerializedName("can_invite") @JvmField var canInvite: Boolean = false
    @JvmField var permissions: List<String> = emptyList()
    @SerializedName("content_types") @JvmField var contentTypes: List<String> = emptyList()
    @JvmField var location: String = ""
    @SerializedName("company_url") @JvmField var companyUrl: String = ""
    @SerializedName("header_image_url") @JvmField var headerImageUrl: String = ""
    @SerializedName("header_video") @JvmField var headerVideo: JSVideoSourceData = JSVideoSourceData()
    @SerializedName("last_seen_feed_ids") @JvmField var lastSeenFeedIds: List<String> = emptyList()
    @SerializedName("overall_course_progress") @JvmField var overallCourseProgress: Int = 0
    @SerializedName("overview_id") @JvmField var overviewId: Long = 0
    @SerializedName("toc_default_landing") @JvmField var tableOfContentsDefaultLanding: Boolean = false
    @SerializedName("billing_address_required") @JvmField var billingAddressRequired: Boolean = false
    @SerializedName("instructor_silo") @JvmField var instructorSilo: String = ""
    @SerializedName("suggested_bundle") @JvmField var suggestedBundle: BundleData? = null
    @SerializedName("bundle_count") @JvmField var bundleCount: Int = 0
    // Set by createFromPost; for other results it stays a blank PostData unless the JSON carries a
    // post.
    @JvmField var post: PostData = PostData()

    val isPost: Boolean
        get() = type == "post"
    val isCircle: Boolean
        get() = type == "circle"
    val isCourse: Boolean
        get() = type == "course"
    val isTopic: Boolean
        get() = type == "topic"
    // isMember tests the type string, while the is_member key is read into isMemberOfSpace, so the
    // two do not clash.
    val isMember: Boolean
        get() = type == "member"

    /** A topic result as the topic it names. */
    val topic: TopicData
        get() = TopicData().also {
            // An id that is not a number gives topic id 0. Example: id "17" gives 17, and id "abc"
            // gives 0.
            it.id = id.toLongOrNull() ?: 0
            it.name = name
            it.description = description
            it.privacy = privacy
            it.avatarUrl = avatarUrl
            it.coverUrl = coverUrl
            it.memberCount = memberCount
            it.headerColor = headerColor
            it.buttonColor = buttonColor
        }

    companion object
    {
        @JvmStatic
        fun createFromPost(post: PostData): SearchResultData =
            SearchResultData().also {
                it.id = post.id.toString()
                it.type = "post"
                it.name = post.title
                // The given post object is stored as it is, not a copy, so later changes to it
                // show through the result.
                it.post = post
            }

        @JvmStatic
        fun createFromMember(member: MemberData): SearchResultData =
            SearchResultData().also {
                it.id = member.id.toString()
                it.type = "member"
                it.name = member.name
                // Only id, name and avatar are copied; every other field keeps its default.
                it.avatarUrl = member.avatarUrl
            }
    }
}
