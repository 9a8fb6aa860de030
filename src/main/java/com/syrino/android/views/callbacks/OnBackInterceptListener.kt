package com.syrino.android.views.callbacks

/** A screen that takes back itself: true when it consumed the press, so nothing is popped. */
interface OnBackInterceptListener
{
    fun onBackPressed(): Boolean
}
