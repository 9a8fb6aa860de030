package com.syrino.android.models.data

import com.syrino.android.models.constants.SpaceType
import com.syrino.android.models.constants.SpaceTypeString
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.models.json.data.TagData
import java.io.Serializable

/**
 * A space a post is tagged with: its owning circle, course or segment, or a topic. Types come as
 * the server names them ("Circle", "Course", "Segment", "Topic", "Network").
 */
class Tag(private val data: TagData = TagData()) : Serializable
{
    constructor(id: Long, name: String, type: String, privacy: String, avatarUrl: String) : this(TagData().also {
        it.id = id
        it.name = name
        it.type = type
        it.privacy = privacy
        it.avatarUrl = avatarUrl
    })

    val id: Long
        get() = data.id
    val name: String
        get() = data.name
    val type: String
        get() = data.type
    val privacy: String
        get() = data.privacy
    val avatarUrl: String
        get() = data.avatarUrl

    val isVisible: Boolean
        get() = data.isVisible
    // Placeholders stand for "no space" and "no topic": a tag of that kind without an id.
    val isSpacePlaceholder: Boolean
        get() = isOwnableSpaceType && id == 0L
    val isTopicPlaceholder: Boolean
        get() = isAnyType("Topic") && id == 0L

    /** Circles, courses and segments own the posts tagged with them; topics only label them. */
    val isOwnableSpaceType: Boolean
        get() = isAnyType("Circle", "Course", "Segment")

    fun isAnyType(vararg types: String): Boolean = types.any { it.equals(type, ignoreCase = true) }

    fun isAnyPrivacy(vararg privacies: String): Boolean = privacies.any { it == privacy }

    fun toSearchResult(): SearchResultData = SearchResultData().also {
        it.id = id.toString()
        it.name = name
        it.type = type.lowercase()
        it.spaceType = toSpaceType()
        it.privacy = privacy
        it.avatarUrl = avatarUrl
    }

    @SpaceType
    fun toSpaceType(): Int = SpaceTypeString.toSpaceType(type.lowercase())

    companion object
    {
        /** The current network as a tag: what a post with no owning space belongs to. */
        @JvmStatic
        fun create(): Tag
        {
            val network = Community.current()
            return Tag(network.id, network.name, "Network", network.privacy, network.avatarUrl)
        }

        @JvmStatic
        fun empty(): Tag = Tag()

        @JvmStatic
        fun from(space: SpaceInfo): Tag =
            Tag(space.spaceId, space.spaceTitle, typeName(space.type), space.privacy, space.avatarUrl)

        private fun typeName(@SpaceType type: Int): String = when (type)
        {
            SpaceType.CIRCLE  -> "Circle"
            SpaceType.COURSE  -> "Course"
            SpaceType.SEGMENT -> "Segment"
            SpaceType.TOPIC   -> "Topic"
            else              -> "Network"
        }
    }
}
