package com.syrino.android.views.overlays

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syrino.android.contexts.MBApplication
import com.syrino.android.views.component.BaseComponent

/**
 * Shows a component over the main activity's content, at its top, for a while.
 */
class ComponentOverlay(private val component: BaseComponent<*, *>)
{
    fun show(durationMs: Long): ComponentOverlay
    {
        val activity = MBApplication.getMainActivity()
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        val view = component.createView(activity.layoutInflater, content)
        content.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        component.renderAndPopulate()
        view.postDelayed({ dismiss() }, durationMs)
        return this
    }

    fun dismiss()
    {
        val view = component.rootView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
    }
}
