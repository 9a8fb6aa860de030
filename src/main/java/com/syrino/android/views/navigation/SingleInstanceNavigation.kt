package com.syrino.android.views.navigation

/** Marks a fragment that is never stacked twice: showing it again first removes the earlier one. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class SingleInstanceNavigation
