/*
 * A source-retained IntDef listing the feed context codes, with a check over them.
 */
package com.syrino.android.models.data

import androidx.annotation.IntDef
import com.syrino.android.extensions.isEqualAny

@IntDef(
    FeedContext.NONE, FeedContext.MAIN, FeedContext.FILTERED, FeedContext.USER, FeedContext.PINNED, FeedContext.DETAIL)
@Retention(AnnotationRetention.SOURCE)
annotation class FeedContext
{
    companion object
    {
        const val NONE = -1
        const val MAIN = 0
        const val FILTERED = 1
        const val USER = 2
        const val PINNED = 4
        const val DETAIL = 10

        // Only MAIN, FILTERED, USER and PINNED pass. NONE and DETAIL are allowed by the annotation
        // but fail this check.
        fun isValidContext(@FeedContext context: Int): Boolean
        {
            return context.isEqualAny(
                MAIN, FILTERED, USER, PINNED
            )
        }
    }
}
