/*
 * Holds a text for display as a CharSequence, so the styled spans that Html.fromHtml produces
 * survive in the model. Every setter turns null into "", so hasText never fails. Each setter
 * except setText(CharSequence) returns this for chaining. The link flags are only stored here and
 * have no effect on the text itself.
 */
package com.syrino.android.models.component.generic;

import android.text.Html;

import androidx.annotation.StringRes;

import com.syrino.android.contexts.MBApplication;
import com.syrino.android.models.component.BaseComponentModel;

/**
 * A text, plain or from HTML, with its line limit and link options.
 */
public class TextModel extends BaseComponentModel<TextModel>
{
    /**
     * Never null; after setTextAsHtml it holds a Spanned with the parsed markup.
     */
    private CharSequence text = "";
    private int maxLines = 0;
    private boolean htmlLinkClickEnabled = true;
    private boolean useThemeForLinks = false;
    private boolean supportHyperlinks = false;

    public CharSequence getText()
    {
        return text;
    }

    public void setText(CharSequence text)
    {
        this.text = text != null ? text : "";
    }

    public TextModel setText(String text)
    {
        // The cast picks the CharSequence overload. Without it, this call would pick
        // setText(String) again and recurse until the stack overflows.
        setText((CharSequence) text);
        return this;
    }

    public TextModel setText(@StringRes int res)
    {
        return setText(MBApplication.getContext().getString(res));
    }

    public TextModel setTextAsHtml(String html)
    {
        // FROM_HTML_MODE_COMPACT separates block elements with single line breaks; null HTML
        // stores "".
        setText(html != null ? Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT) : "");
        return this;
    }

    /** With links kept clickable when the second argument holds. */
    public TextModel setTextAsHtml(String html, boolean supportHyperlinks)
    {
        // The flag is stored before the text, and it is stored even when html is null.
        this.supportHyperlinks = supportHyperlinks;
        return setTextAsHtml(html);
    }

    public boolean hasText()
    {
        // Checks length because a CharSequence has no isEmpty before Java 15.
        return text.length() > 0;
    }

    /** 0 for no limit. */
    public int getMaxLines()
    {
        return maxLines;
    }

    public TextModel setMaxLines(int maxLines)
    {
        this.maxLines = maxLines;
        return this;
    }

    public TextModel clearMaxLines()
    {
        // Resets the limit to 0, the same as setMaxLines(0).
        return setMaxLines(0);
    }

    public boolean isHtmlLinkClickEnabled()
    {
        return htmlLinkClickEnabled;
    }

    public TextModel setHtmlLinkClickEnabled(boolean enabled)
    {
        htmlLinkClickEnabled = enabled;
        return this;
    }

    public boolean getUseThemeForLinks()
    {
        return useThemeForLinks;
    }

    public TextModel setUseThemeForLinks(boolean useTheme)
    {
        useThemeForLinks = useTheme;
        return this;
    }

    public boolean getSupportHyperlinks()
    {
        return supportHyperlinks;
    }

    public TextModel setSupportHyperlinks(boolean support)
    {
        supportHyperlinks = support;
        return this;
    }
}
