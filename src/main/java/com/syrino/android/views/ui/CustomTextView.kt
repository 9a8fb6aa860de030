/*
 * Wraps each non-null click listener in one that compares elapsed realtime with the last passed
 * click, so wall-clock changes do not affect the debounce. lastClickTime starts one interval in
 * the past, so the first click always passes. setOnClickListenerNoDebounce goes straight to the
 * platform setter and skips the wrapper.
 */
package com.syrino.android.views.ui

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat

/**
 * The app's text view. Its click listener is debounced: a second click within half a second of the
 * last is dropped. setOnClickListenerNoDebounce passes every click.
 */
open class CustomTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr)
{
    private var lastClickTime = -DEBOUNCE_MS

    override fun setOnClickListener(listener: OnClickListener?)
    {
        if (listener == null)
        {
            super.setOnClickListener(null)
            return
        }
        super.setOnClickListener { view ->
            val now = SystemClock.elapsedRealtime()
            // With clicks at 1000 and 1400 ms, the second is dropped and lastClickTime stays 1000,
            // so a click at 1500 passes.
            if (now - lastClickTime >= DEBOUNCE_MS)
            {
                lastClickTime = now
                listener.onClick(view)
            }
        }
    }

    fun setTextAsHtml(html: String?)
    {
        text = HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT)
    }

    fun setOnClickListenerNoDebounce(listener: (View) -> Unit)
    {
        super.setOnClickListener(listener)
    }

    companion object
    {
        private const val DEBOUNCE_MS = 500L
    }
}
