/*
 * Hosts an HtmlModel's markup in the root web view. Initialisation installs a link interceptor and
 * a JavaScript bridge once, rendering applies the JavaScript and scrollbar settings, and
 * populating loads the markup. The link and video handlers are fields read when each event
 * happens, so they can be set before or after the view exists.
 */
package com.syrino.android.views.component.generic

import android.annotation.SuppressLint
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syrino.android.R
import com.syrino.android.contexts.MBApplication
import com.syrino.android.models.component.generic.HtmlModel
import com.syrino.android.models.json.data.webui.JSVideoSourceData
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.utils.JsonConverter
import com.syrino.android.views.component.BaseComponent
import timber.log.Timber

/**
 * Shows an HtmlModel in a web view. Link clicks go to the custom URL handler when one is set; the
 * page asks for a video through the "MBAndroid" bridge's openVideo(json), as ArticleUtil's script calls it.
 */
class HtmlComponent(model: HtmlModel) : BaseComponent<HtmlComponent, HtmlModel>(model)
{
    private var urlRequestHandler: MNConsumer<String>? = null
    private var openVideoHandler: MNConsumer<JSVideoSourceData>? = null

    /**
     * The layout's root must itself be a WebView.
     */
    private val webView: WebView get() = rootView as WebView

    override fun getLayoutResource(): Int = R.layout.component_html

    override fun onInitializeLayout(view: View)
    {
        detachRootViewClickListener()
        webView.webViewClient = object : WebViewClient()
        {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean
            {
                // Without a handler, false lets the web view follow the link itself; returning
                // true below means the handler took the URL and the web view does not load it.
                val handler = urlRequestHandler ?: return false
                handler.accept(request.url.toString())
                return true
            }
        }
        // Registered at initialisation, before populate loads any page; page script can reach it
        // only when the model enables JavaScript.
        webView.addJavascriptInterface(Bridge(), "MBAndroid")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onRenderLayout()
    {
        webView.settings.javaScriptEnabled = model.isJSEnabled
        // Only scrollType 1 shows the vertical scrollbar.
        webView.isVerticalScrollBarEnabled = model.scrollType == 1
    }

    override fun onPopulateView()
    {
        // The base URL resolves the markup's relative links and resources; no history URL is
        // given.
        webView.loadDataWithBaseURL(model.baseUrl, model.html, model.mimeType, model.encoding, null)
    }

    fun setCustomUrlRequestHandler(handler: MNConsumer<String>): HtmlComponent = apply { urlRequestHandler = handler }

    fun setOpenVideoHandler(handler: MNConsumer<JSVideoSourceData>): HtmlComponent = apply { openVideoHandler = handler }

    private inner class Bridge
    {
        @JavascriptInterface
        fun openVideo(json: String)
        {
            // Malformed JSON is logged and dropped, so a bad call from the page never reaches the
            // handler.
            val data = runCatching { JsonConverter.fromJson<JSVideoSourceData>(json, JSVideoSourceData::class.java) }
                .onFailure { Timber.w(it, "Bad video data") }
                .getOrNull() ?: return
            // Bridge methods run on a web-view thread rather than the main one, so the handler
            // call is posted to the view's thread; the handler is read when the post runs.
            rootView.post { openVideoHandler?.accept(data) }
        }
    }

    companion object
    {
        /** Forgets every web view's cache, storage and cookies (on sign-out). */
        @JvmStatic
        fun clearCacheAndCookies()
        {
            // The cache is shared by the app's web views, so clearing it through a throwaway
            // WebView clears it for all of them; storage and cookies are then wiped for the whole
            // process.
            WebView(MBApplication.getContext()).clearCache(true)
            WebStorage.getInstance().deleteAllData()
            CookieManager.getInstance().removeAllCookies(null)
        }
    }
}
