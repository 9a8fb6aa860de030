package com.syrino.android.views.navigation

/** Marks a fragment whose title shows the drawer button instead of a back arrow. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ShowDrawerButton
