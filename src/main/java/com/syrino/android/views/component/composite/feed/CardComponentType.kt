/*
 * String keys naming the parts of a feed card; with SOURCE retention the annotation is dropped at
 * compile time, so it only marks where these keys are used.
 */
package com.syrino.android.views.component.composite.feed

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class CardComponentType
{
    companion object
    {
        const val ATTRIBUTION_TITLE = "attribution_title"
        const val LOCATION_AND_DATE_TEXT = "location_and_date"
        const val ACTION_TEXT = "action_text"
        const val TAGS = "tags"
        const val ACTION_BAR = "action_bar"
        const val CHEER_BAR = "cheer_bar"
    }
}
