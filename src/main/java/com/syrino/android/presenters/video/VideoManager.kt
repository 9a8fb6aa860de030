package com.syrino.android.presenters.video

import android.app.Activity
import androidx.fragment.app.Fragment
import com.syrino.android.models.data.VideoSource
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.utils.AppUtil
import timber.log.Timber

/**
 * Plays videos in the device's own player (the video's link). That player reports no progress
 * back, so a video played for a result is reported as closed, not watched to the end.
 */
object VideoManager
{
    /** How a played video ended. */
    class VideoStatus(private val watchedToEnd: Boolean)
    {
        fun isComplete(): Boolean = watchedToEnd
    }

    @JvmStatic
    fun launch(activity: Activity, source: VideoSource) = play(activity.localClassName, source)

    @JvmStatic
    fun launch(fragment: Fragment, source: VideoSource) = play(fragment.javaClass.simpleName, source)

    @JvmStatic
    fun launchForResult(activity: Activity, source: VideoSource, onResult: MNConsumer<VideoStatus>)
    {
        play(activity.localClassName, source)
        MNCallback.safeInvoke(onResult, VideoStatus(false))
    }

    private fun play(from: String, source: VideoSource)
    {
        Timber.d("Playing video ${source.provider}/${source.videoId} from $from")
        AppUtil.launchBrowser(source.url)
    }
}
