package com.syrino.android.presenters.network

import com.syrino.android.presenters.App
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.utils.RxUtil
import com.syrino.android.presenters.utils.SubscriptionHandler
import java.net.HttpURLConnection

/**
 * Hands a failed backend call to the app's own flow for its status: 401 the expired session, 402
 * the payment resolution, 503 the maintenance message. Every other error goes to the caller.
 */
internal object HttpErrorFlows
{
    fun dispatch(handler: SubscriptionHandler, error: CommandError, onError: MNConsumer<CommandError>)
    {
        when (error.status)
        {
            HttpURLConnection.HTTP_UNAUTHORIZED -> App.beginSessionExpired(handler, error, RxUtil.getEmptyAction(), onError)
            HttpURLConnection.HTTP_PAYMENT_REQUIRED -> App.beginPaymentResolution(handler, error, RxUtil.getEmptyAction(), onError)
            HttpURLConnection.HTTP_UNAVAILABLE -> App.beginMaintenance(handler)
            else -> MNCallback.safeInvoke(onError, error)
        }
    }
}
