package com.syrino.android.presenters.link

/**
 * Marks a DeepLinkRouter handler with the route it serves: path segments, `{field}` required,
 * `(field)` optional, and a trailing `*` for the rest of the path.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class MNDeepLink(val value: String, val requiresUserSession: Boolean = true)
