package com.syrino.android.presenters.utils

import android.os.Build
import android.webkit.WebView

object NetworkUtil
{
    /** The User-Agent of the app's requests to the backend. */
    @JvmField
    val USER_AGENT_REST = "SyrinoAndroid/${AppUtil.getVersion()} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"

    /** The web view's own User-Agent, marked as the app's, so the web UI offers the app bridge. */
    @JvmStatic
    fun setWebUIUserAgent(webView: WebView)
    {
        val settings = webView.settings
        settings.userAgentString = "${settings.userAgentString} SyrinoAndroid/${AppUtil.getVersion()}"
    }
}
