/*
 * Shows a text in a focusable popup dropped down under a target view, with a button that closes
 * it. The companion's current holds the last tip shown; show closes that one first and then takes
 * its place, and isShowing asks current's popup.
 */
package com.syrino.android.views.overlays.tips

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import com.syrino.android.R
import com.syrino.android.views.ui.CustomTextView

/**
 * A tip shown under its target, with a button that dismisses it. One tip shows at a time.
 */
class TipWithButton private constructor(private val text: String, private val target: TipTarget)
{
    private var popup: PopupWindow? = null

    fun show(): TipWithButton = apply {
        current?.dismiss()
        val anchor = target.view
        val content = LayoutInflater.from(anchor.context).inflate(R.layout.tip_with_button, null)
        content.findViewById<CustomTextView>(R.id.tip_text).text = text
        val window = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // Clears current only while it is still this tip, so when an older tip closes after a
        // newer one took its place, the newer one stays current.
        window.setOnDismissListener { if (current === this) current = null }
        content.findViewById<CustomTextView>(R.id.tip_button).setOnClickListener { window.dismiss() }
        popup = window
        current = this
        window.showAsDropDown(anchor)
    }

    fun dismiss()
    {
        popup?.dismiss()
    }

    companion object
    {
        private var current: TipWithButton? = null

        @JvmStatic
        fun create(text: String, target: TipTarget): TipWithButton = TipWithButton(text, target)

        @JvmStatic
        fun isShowing(): Boolean = current?.popup?.isShowing == true
    }
}
