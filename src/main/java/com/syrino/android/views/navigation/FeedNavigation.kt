package com.syrino.android.views.navigation

/** Marks a fragment shown as a feed: back from it returns to the main feed. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class FeedNavigation
