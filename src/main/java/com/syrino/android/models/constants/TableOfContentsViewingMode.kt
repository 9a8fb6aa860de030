package com.syrino.android.models.constants

/**
 * How much of a course's table of contents shows: part of it (on the course's about or feed) or
 * all of it, each also as a preview for non-members.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class TableOfContentsViewingMode
{
    companion object
    {
        // The full table of contents gives members 0 and non-members 20.
        const val FULL            = 0
        const val PARTIAL         = 10
        const val FULL_PREVIEW    = 20
        const val PARTIAL_PREVIEW = 30

        fun isPartial(@TableOfContentsViewingMode mode: Int) = mode == PARTIAL

        fun isPartialPreview(@TableOfContentsViewingMode mode: Int) = mode == PARTIAL_PREVIEW

        fun isAnyPartial(@TableOfContentsViewingMode mode: Int) = mode == PARTIAL || mode == PARTIAL_PREVIEW

        fun isFull(@TableOfContentsViewingMode mode: Int) = mode == FULL || mode == FULL_PREVIEW

        fun isAnyPreview(@TableOfContentsViewingMode mode: Int) = mode == PARTIAL_PREVIEW || mode == FULL_PREVIEW
    }
}
