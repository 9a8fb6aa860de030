package com.syrino.android.models.component.generic;

import com.syrino.android.models.component.BaseComponentModel;

/**
 * HTML shown in a web view: the document, the base URL its links resolve against, its MIME type and
 * encoding, JavaScript on or off, and its scroll type (0 grows to the content, 1 scrolls inside).
 */
public class HtmlModel extends BaseComponentModel<HtmlModel>
{
    private String html = "";
    private String baseUrl = null;
    private String mimeType = "text/html";
    private String encoding = "utf-8";
    private boolean jsEnabled = false;
    private int scrollType = 0;

    public String getHtml()
    {
        return html;
    }

    public HtmlModel setHtml(String html)
    {
        this.html = html != null ? html : "";
        return this;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public HtmlModel setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
        return this;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public HtmlModel setMimeTextHtml()
    {
        mimeType = "text/html";
        return this;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public HtmlModel setTextEncodingUtf8()
    {
        encoding = "utf-8";
        return this;
    }

    public boolean isJSEnabled()
    {
        return jsEnabled;
    }

    public HtmlModel setJSEnabled(boolean enabled)
    {
        jsEnabled = enabled;
        return this;
    }

    public int getScrollType()
    {
        return scrollType;
    }

    public HtmlModel setScrollType(int scrollType)
    {
        this.scrollType = scrollType;
        return this;
    }
}
