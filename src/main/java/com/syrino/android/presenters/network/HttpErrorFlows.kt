package com.syrino.android.presenters.network

import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.utils.SubscriptionHandler

/**
 * Until App compiles, every failed backend call goes to its caller. The version waiting in pending/
 * (moved over this one with App.kt) hands 401, 402 and 503 to App's flows.
 */
internal object HttpErrorFlows
{
    fun dispatch(handler: SubscriptionHandler, error: CommandError, onError: MNConsumer<CommandError>)
    {
        MNCallback.safeInvoke(onError, error)
    }
}
