package com.syrino.android.presenters.utils

import com.syrino.android.presenters.AppSession

/** The Authorization values that sign calls outside the REST layer (Pusher's channel auth). */
object AuthUtil
{
    @JvmStatic
    fun getAppAuth(): String = "Bearer " + (AppSession.appToken ?: "")

    @JvmStatic
    fun getUserAuth(): String = "Bearer " + (AppSession.userToken ?: "")
}
