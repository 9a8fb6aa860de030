/*
 * show inflates the component's view against the activity's content frame, adds it through attach,
 * renders it, then listens for detachment and posts a dismiss after durationMs. attach picks the
 * full-screen container dialog's window when one exists, otherwise the main activity's, and adds
 * the view top-aligned at full width. dismiss sets dismissed and removes the view from its parent,
 * after which a detach no longer leads to a reattach.
 */
package com.syrino.android.views.overlays

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syrino.android.contexts.MBApplication
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog

/**
 * Shows a component over the main activity's content (or the full-screen popup's, while one
 * shows), at its top, for a while.
 */
class ComponentOverlay(private val component: BaseComponent<*, *>)
{
    /**
     * Set only by dismiss and never cleared, so once dismissed this instance never puts the view
     * back.
     */
    private var dismissed = false

    fun show(durationMs: Long): ComponentOverlay
    {
        val activity = MBApplication.getMainActivity()
        val view = component.createView(activity.layoutInflater, activity.findViewById(android.R.id.content))
        attach(view)
        component.renderAndPopulate()
        // A popup that closes while the overlay shows takes it along: it moves to what shows next.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener
        {
            override fun onViewAttachedToWindow(v: View) = Unit

            override fun onViewDetachedFromWindow(v: View)
            {
                // Inside this callback the view still counts as attached, so the check waits for a
                // later main-loop turn.
                Handler(Looper.getMainLooper()).post {
                    if (!dismissed && !v.isAttachedToWindow)
                    {
                        (v.parent as? ViewGroup)?.removeView(v)
                        attach(v)
                    }
                }
            }
        })
        view.postDelayed({ dismiss() }, durationMs)
        return this
    }

    private fun attach(view: View)
    {
        val window = FullScreenContainerDialog.getInstance()?.dialog?.window ?: MBApplication.getMainActivity().window
        window.findViewById<FrameLayout>(android.R.id.content).addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }

    fun dismiss()
    {
        dismissed = true
        val view = component.rootView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
    }
}
