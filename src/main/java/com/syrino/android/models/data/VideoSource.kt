package com.syrino.android.models.data

import com.syrino.android.models.data.cards.PostCard
import com.syrino.android.models.json.data.webui.JSVideoSourceData
import java.io.Serializable

/**
 * A video to play: where it comes from, and, for a lesson, the post and space whose progress it
 * counts towards.
 */
class VideoSource private constructor(
    val video: JSVideoSourceData,
    val postId: Long = 0,
    val spaceInfo: SpaceInfo? = null) : Serializable
{
    val url: String
        get() = video.url
    val provider: String
        get() = video.provider
    val videoId: String
        get() = video.videoId

    companion object
    {
        @JvmStatic
        fun createFromHeader(video: JSVideoSourceData): VideoSource = VideoSource(video)

        @JvmStatic
        fun createFromCard(card: PostCard, video: JSVideoSourceData): VideoSource = VideoSource(video, card.postId)

        @JvmStatic
        fun createFromCard(space: SpaceInfo, card: PostCard, video: JSVideoSourceData): VideoSource =
            VideoSource(video, card.postId, space)
    }
}
