package com.syrino.android.models.data

import com.syrino.android.models.json.data.EventData
import com.syrino.android.models.json.data.MemberData
import com.syrino.android.models.json.data.PostData
import java.io.Serializable

/**
 * A post: its data, its tags and, for event posts, the event.
 */
class Post(val postData: PostData) : Serializable
{
    val id: Long
        get() = postData.id
    val type: String
        get() = postData.postType
    val pollType: String
        get() = postData.pollType
    val creator: MemberData
        get() = postData.creator
    val attributedUser: MemberData
        get() = postData.attributedUser
    val createdAt: String
        get() = postData.createdAt
    val lastEditedAt: String
        get() = postData.lastEditedAt
    val tags: List<Tag>
        get() = postData.tags.map { Tag(it) }

    /** Event posts carry their event; other posts get an empty one. */
    val event: Event by lazy { Event(postData as? EventData ?: EventData()) }

    fun isType(type: String): Boolean = this.type == type

    fun isAnyOfTypes(vararg types: String): Boolean = types.contains(type)
}
