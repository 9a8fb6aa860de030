/*
 * Wraps view property animations and resource animations for fades, a scale pulse and rotation,
 * with 200 ms as the base duration. Fades work in pairs. fadeInSetup zeroes alpha, and fadeIn
 * makes the view visible and then animates alpha to 1. fadeOut animates alpha to 0 but leaves
 * visibility as it was.
 */
package com.syrino.android.views.utils

import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Animation
import androidx.annotation.AnimRes

/**
 * Short view animations. Each one accepts a null view and then does nothing.
 */
object AnimationHelper
{
    private const val FADE_MS = 200L

    /** Makes the view transparent, ready for fadeIn. */
    @JvmStatic
    fun fadeInSetup(view: View?)
    {
        view?.alpha = 0f
    }

    @JvmStatic
    fun fadeIn(view: View?) = fadeIn(FADE_MS, view)

    @JvmStatic
    fun fadeIn(durationMs: Long, view: View?)
    {
        view ?: return
        // Visibility is set first; otherwise a gone or invisible view would animate its alpha
        // without being seen.
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(durationMs).start()
    }

    @JvmStatic
    fun fadeOut(view: View?) = fadeOut(FADE_MS, view)

    @JvmStatic
    fun fadeOut(durationMs: Long, view: View?)
    {
        view?.animate()?.alpha(0f)?.setDuration(durationMs)?.start()
    }

    @JvmStatic
    fun zoomWobbleView(view: View?)
    {
        view ?: return
        // Each half takes 100 ms, and the scale back down starts only from the end action, so the
        // whole pulse lasts 200 ms.
        view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(FADE_MS / 2).withEndAction {
            view.animate().scaleX(1f).scaleY(1f).setDuration(FADE_MS / 2).start()
        }.start()
    }

    @JvmStatic
    fun rotateImageView(view: View?, fromDegrees: Float, toDegrees: Float)
    {
        view ?: return
        // Setting the start angle first makes each call animate the full range, whatever rotation
        // an earlier call left behind.
        view.rotation = fromDegrees
        view.animate().rotation(toDegrees).setDuration(FADE_MS).start()
    }

    /** Shows the view and runs an animation resource on it, then the end action. */
    @JvmStatic
    fun runAnimation(view: View, onEnd: () -> Unit, @AnimRes animRes: Int, durationMs: Long)
    {
        val animation = AnimationUtils.loadAnimation(view.context, animRes)
        // The given duration replaces the one in the animation resource.
        animation.duration = durationMs
        animation.setAnimationListener(object : Animation.AnimationListener
        {
            override fun onAnimationStart(animation: Animation) = Unit
            override fun onAnimationRepeat(animation: Animation) = Unit
            override fun onAnimationEnd(animation: Animation) = onEnd()
        })
        view.visibility = View.VISIBLE
        view.startAnimation(animation)
    }
}
