package com.syrino.android.views.fragments.web

import com.syrino.android.views.component.headers.TitleComponent

/** The screen a web page runs in, as WebJSHooks drives it. */
interface WebInterface
{
    val primaryTitle: TitleComponent
    val secondaryTitle: TitleComponent

    fun toggleSwipeLock(locked: Boolean)

    fun exitBack()

    /** Goes back with the page's result payload (JSON). */
    fun exitBack(resultJson: String)

    fun exitForward(deepLink: String)
}
