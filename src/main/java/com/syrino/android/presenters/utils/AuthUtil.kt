package com.syrino.android.presenters.utils

import com.syrino.android.presenters.network.NetworkPresenter

/**
 * The Authorization values that sign calls outside the REST layer (Pusher's channel auth), made
 * from the tokens the REST calls are signed with.
 */
object AuthUtil
{
    @JvmStatic
    fun getAppAuth(): String = "Bearer " + (NetworkPresenter.appToken ?: "")

    @JvmStatic
    fun getUserAuth(): String = "Bearer " + (NetworkPresenter.userToken ?: "")
}
