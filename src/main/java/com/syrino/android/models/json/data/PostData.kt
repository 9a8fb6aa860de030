/*
 * Models a post read from JSON and carries a Gson adapter factory, attached through @JsonAdapter,
 * that picks the concrete class. When reading, the factory loads the whole object as a tree,
 * checks its post_type, and passes the tree to the EventData adapter for events or to the plain
 * reflective adapter otherwise. When writing, it chooses by the runtime class. clone gives the
 * shallow copy that EventData.createFromInstance uses, and an id of 0 counts as no post.
 */
package com.syrino.android.models.json.data

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.Serializable

/**
 * A post as the feed and the post detail receive it. A post of type "event" is read as EventData.
 */
@JsonAdapter(PostData.TypeFactory::class)
open class PostData : Serializable, Cloneable
{
    @JvmField var id: Long = 0
    @SerializedName("post_type") @JvmField var postType: String = ""
    @JvmField var title: String = ""
    @JvmField var text: String = ""
    @SerializedName("full_text") @JvmField var fullText: String = ""
    @JvmField var link: String = ""
    @SerializedName("image_url") @JvmField var imageUrl: String = ""
    @SerializedName("cropped_image_url") @JvmField var croppedImageUrl: String = ""
    @SerializedName("cropped_image_height") @JvmField var croppedImageHeight: Int = 0
    @JvmField var location: String = ""
    @SerializedName("created_at") @JvmField var createdAt: String = ""
    @SerializedName("last_edited_at") @JvmField var lastEditedAt: String = ""
    @SerializedName("poll_type") @JvmField var pollType: String = ""
    @SerializedName("prompt_type") @JvmField var promptType: String = ""
    @SerializedName("trigger_complete_video_id") @JvmField var triggerCompleteVideoId: Int = 0
    @SerializedName("course_id") @JvmField var courseId: Long = 0
    @SerializedName("is_course_lesson") @JvmField var isCourseLesson: Boolean = false
    @SerializedName("completion_criteria") @JvmField var completionCriteria: String = ""
    @JvmField var creator: MemberData = MemberData()
    @SerializedName("attributed_user") @JvmField var attributedUser: MemberData = MemberData()
    @JvmField var tags: MutableList<TagData> = mutableListOf()
    @JvmField var choices: MutableList<ChoiceData> = mutableListOf()
    @SerializedName("total_response") @JvmField var totalResponse: Int = 0
    @SerializedName("cheer_count") @JvmField var cheerCount: Int = 0
    @SerializedName("comment_count") @JvmField var commentCount: Int = 0
    @SerializedName("has_cheered") @JvmField var hasCheered: Boolean = false
    @SerializedName("is_bookmarked") @JvmField var isBookmarked: Boolean = false
    @SerializedName("is_muted") @JvmField var isMuted: Boolean = false
    @SerializedName("has_muted_before") @JvmField var hasMutedBefore: Boolean = false
    @SerializedName("comments_enabled") @JvmField var commentsEnabled: Boolean = true
    @SerializedName("cheering_enabled") @JvmField var cheeringEnabled: Boolean = true
    @SerializedName("embedded_link") @JvmField var embeddedLink: EmbeddedLinkData? = null
    @JvmField var assets: MutableList<AssetData> = mutableListOf()
    @SerializedName("contrast_style") @JvmField var contrastStyle: Int = 0
    @SerializedName("context_theme") @JvmField var contextTheme: ThemeData = ThemeData()
    @SerializedName("space_id") @JvmField var owningSpaceId: Long = 0

    fun isNotEmpty(): Boolean = id != 0L

    fun isEmpty(): Boolean = id == 0L

    // Object.clone copies fields one level deep, so the copy shares lists such as tags, choices
    // and assets with the original; making it public lets other classes call it.
    public override fun clone(): PostData = super.clone() as PostData

    /** Reads an "event" post as EventData, any other as PostData; writes each as its own class. */
    class TypeFactory : TypeAdapterFactory
    {
        @Suppress("UNCHECKED_CAST")
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>
        {
            // getDelegateAdapter skips this factory and returns the adapter Gson would otherwise
            // use for PostData, so reading a plain post does not loop back into this factory.
            val post = gson.getDelegateAdapter(this, TypeToken.get(PostData::class.java))
            val event = gson.getAdapter(EventData::class.java)
            val tree = gson.getAdapter(JsonElement::class.java)
            // The unchecked cast below assumes Gson asks this factory only for PostData, which is
            // where the class annotation applies it.
            return object : TypeAdapter<PostData>()
            {
                override fun write(out: JsonWriter, value: PostData?) =
                    if (value is EventData) event.write(out, value) else post.write(out, value)

                override fun read(reader: JsonReader): PostData?
                {
                    // Reading into a tree first lets the code check the type before choosing an
                    // adapter, at the cost of holding the whole object in memory.
                    val json = tree.read(reader)
                    // Only a primitive post_type is checked, so a missing, null, object or array
                    // post_type, or a value that is not an object, counts as not an event.
                    // Example: {"post_type":"event"} goes to the EventData adapter and
                    // {"post_type":"poll"} to the plain one.
                    val isEvent = (json as? JsonObject)?.get("post_type")?.takeIf { it.isJsonPrimitive }?.asString == "event"
                    return if (isEvent) event.fromJsonTree(json) else post.fromJsonTree(json)
                }
            } as TypeAdapter<T>
        }
    }
}
