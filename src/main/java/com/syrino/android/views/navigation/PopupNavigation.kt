package com.syrino.android.views.navigation

/** Marks a fragment shown as a popup, inside the full screen container dialog. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class PopupNavigation
