package com.syrino.android.presenters.network

import com.syrino.android.presenters.utils.RxUtil
import com.syrino.android.presenters.utils.SubscriptionHandler
import timber.log.Timber

/** The app's event log: screens and gestures go to the log, server logs to the backend as well. */
object Analytics
{
    @JvmStatic
    fun sendGAScreen(screenName: String)
    {
        Timber.i("[Analytics] Screen: %s", screenName)
    }

    @JvmStatic
    fun sendGAEvent(category: String, action: String, label: String)
    {
        Timber.i("[Analytics] Event: %s / %s / %s", category, action, label)
    }

    @JvmStatic
    fun sendServerLog(tag: String, message: String)
    {
        Timber.i("[Analytics] Server log %s: %s", tag, message)
        NetworkPresenter.request(object : SubscriptionHandler {}, "POST", "logs", mapOf("tag" to tag, "message" to message), Any::class.java,
                                 RxUtil.getEmptyConsumer<Any>(), RxUtil.getEmptyConsumer(), false)
    }
}
