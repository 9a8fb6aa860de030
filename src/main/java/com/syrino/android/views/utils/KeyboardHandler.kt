package com.syrino.android.views.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * Tells a screen when the soft keyboard shows or hides: the keyboard counts as shown while the
 * window's visible height is under 85% of the root view's height. The listener is removed when
 * the owner is destroyed.
 */
object KeyboardHandler
{
    @JvmStatic
    fun bindKeyboardListener(rootView: View, owner: LifecycleOwner, listener: MNConsumer<Boolean>)
    {
        var shown: Boolean? = null
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            // A screen whose view has left the window (another screen replaced it) is not told.
            if (!rootView.isAttachedToWindow) return@OnGlobalLayoutListener
            val visible = Rect().also { rootView.getWindowVisibleDisplayFrame(it) }
            val isShown = rootView.rootView.height > 0 && visible.height() < rootView.rootView.height * 0.85f
            if (isShown != shown)
            {
                shown = isShown
                listener.accept(isShown)
            }
        }
        val observer = rootView.viewTreeObserver
        observer.addOnGlobalLayoutListener(layoutListener)
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && observer.isAlive) observer.removeOnGlobalLayoutListener(layoutListener)
        })
    }
}
