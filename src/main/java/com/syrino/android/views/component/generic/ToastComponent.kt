package com.syrino.android.views.component.generic

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import androidx.core.text.HtmlCompat
import com.syrino.android.R
import com.syrino.android.models.component.generic.ToastModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.CustomTextView

/**
 * A toast bar. A tap sends the model's click; a tap on a link in the text sends the link instead.
 */
class ToastComponent(model: ToastModel) : BaseComponent<ToastComponent, ToastModel>(model)
{
    private val textView: CustomTextView get() = rootView.findViewById(R.id.toast_text)

    override fun getLayoutResource(): Int = R.layout.component_toast

    override fun onInitializeLayout(view: View)
    {
        textView.movementMethod = LinkMovementMethod.getInstance()
        // The links take their own taps (they leave their text selected); any other tap is the toast's.
        textView.setOnClickListener { if (!textView.hasSelection()) invokeClickListener(true) }
    }

    override fun onRenderLayout()
    {
        rootView.setBackgroundColor(model.backgroundColor)
        textView.setTextColor(model.textColor)
        textView.setLinkTextColor(model.textColor)
    }

    override fun onPopulateView()
    {
        val html = HtmlCompat.fromHtml(model.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
        val text = SpannableString(html)
        for (span in text.getSpans(0, text.length, URLSpan::class.java))
        {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            text.removeSpan(span)
            text.setSpan(object : ClickableSpan()
            {
                override fun onClick(widget: View) = model.signalLinkClick(span.url)
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = text
    }
}
