/*
 * Wraps an article's HTML body in a full HTML document for a web view, adding the caller's CSS, a
 * link colour, a bundled Lato font and two scripts. The first script catches clicks on anchors
 * with class mighty-video and sends their data as JSON to MBAndroid.openVideo when that object
 * exists. The second widens elements with class mighty-hero-content to the edges of the padded
 * body.
 */
package com.syrino.android.models.utils

import com.syrino.android.R
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.toHexString
import com.syrino.android.models.configs.Config

object ArticleUtil {
    @JvmStatic
    fun wrapArticle(
        css: String,
        linkColor: Int,
        html: String
        ): String {
        // Divides the dimension value by the display density so the script gets CSS pixels, e.g.
        // 60 at density 3.0 gives 20.0; because margins is a Float, the text inserted is "20.0".
        val margins = getDp(R.dimen.pixel_20dp) / Config.displayMetrics.density
        // The body gets side padding of margins, and each hero element gets negative side margins
        // of the same size plus a width of twice that, so it spans the full screen; with 20.0 the
        // width becomes calc(100% + 40.0px).
        val marginFix =
            """<script>document.addEventListener('DOMContentLoaded', () => {
                |document.body.style.padding = "0 [HORIZONTAL_MARGIN_PLACEHOLDER]px"
                |for (let item of document.getElementsByClassName('mighty-hero-content')) {
                |item.style.setProperty("margin-left", "-[HORIZONTAL_MARGIN_PLACEHOLDER]px", "important")
                |item.style.setProperty("margin-right", "-[HORIZONTAL_MARGIN_PLACEHOLDER]px", "important")
                |item.style.setProperty("width", "calc(100% + [WIDTH_PLACEHOLDER]px)", "important")}});</script>""".trimMargin().replace(
                "[HORIZONTAL_MARGIN_PLACEHOLDER]",
                "$margins"
                                                                                                                      ).replace(
                "[WIDTH_PLACEHOLDER]",
                "${margins * 2}"
                                                                                                                               )
        // The four %s slots are filled in order: both scripts into head, the raw css before the
        // link rule, the hex link colour, and the raw html into body. The click script steps up
        // one parent when the target isn't an anchor, and returns false for overlay anchors or
        // after the bridge call, which cancels the link's navigation.
        return String.format(
            """<html><head>%s<style type="text/css">@font-face {font-family: Lato-Regular; src: url("file:///android_asset/fonts/Lato-Regular.ttf")} html, body { overflow-x: hidden; } body { position: relative; } %s a { color: %s; }</style></head><body>%s</body></html>""",
            """<script>document.onclick=function(e){var t=(e=e||window.event).target||e.srcElement;if("A"!=t.tagName&&(t=t.parentElement),"A"==t.tagName&&t.classList.contains("mighty-video")){if(t.classList.contains("mighty-video-overlay"))return!1;var i,n=t.children[0];if(n&&(i=n.src),data={video_id:t.dataset.videoId,external_asset_id:t.dataset.externalAssetId,url:t.href,type:t.type,cover_image_url:i},"undefined"!=typeof MBAndroid)return MBAndroid.openVideo(JSON.stringify(data)),!1}};</script>""" + marginFix,
            css,
            linkColor.toHexString(false),
            html
                                        )
    }
}
