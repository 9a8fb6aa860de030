package com.syrino.android.presenters.impressions

import android.graphics.Rect
import android.view.View
import com.syrino.android.models.json.data.SearchResultData
import com.syrino.android.presenters.network.Analytics
import timber.log.Timber

/**
 * Counts the advertisement prompts that were seen: a prompt is seen once at least half of its
 * card is on screen, and each is reported once (to the server log) while tracking is on.
 */
class ImpressionsTracker private constructor()
{
    private val reported = HashSet<String>()
    private var isTracking = false

    fun resume()
    {
        isTracking = true
    }

    fun pause()
    {
        isTracking = false
    }

    fun setImpressionForAdvertisementPrompt(prompt: SearchResultData, cardView: View, scrollingUp: Boolean, deviceWidth: Int)
    {
        if (!isTracking || reported.contains(prompt.id)) return
        val visible = Rect()
        if (!cardView.getGlobalVisibleRect(visible) || cardView.width == 0) return
        val shownWidth = visible.width().coerceAtMost(deviceWidth)
        if (shownWidth * 2 < cardView.width) return

        reported.add(prompt.id)
        Timber.d("Advertisement impression: ${prompt.id} (scrolling ${if (scrollingUp) "up" else "down"})")
        Analytics.sendServerLog("advertisement_impression", prompt.id.toString())
    }

    companion object
    {
        private val instance = ImpressionsTracker()

        @JvmStatic
        fun getInstance(): ImpressionsTracker = instance
    }
}
