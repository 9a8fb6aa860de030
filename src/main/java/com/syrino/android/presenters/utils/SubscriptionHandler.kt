package com.syrino.android.presenters.utils

/**
 * What a network call is made for: the activity or fragment that waits for its answer. Every
 * presenter call takes one as its first argument.
 */
interface SubscriptionHandler
