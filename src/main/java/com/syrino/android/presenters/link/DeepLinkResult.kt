/*
 * Describes the outcome of handling a deep link as a numeric code plus an optional CommandError,
 * created only through the companion factories. Codes 0 (success) and 1 (deferred) both count as
 * success, and every other code is a failure.
 */
package com.syrino.android.presenters.link

import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.extensions.isEqualAny
import com.syrino.android.presenters.network.CommandError

class DeepLinkResult private constructor(val errorCode: Int, val originalError: CommandError = CommandError.NONE) {
    fun isSuccess(): Boolean {
        return errorCode.isEqualAny(0, 1)
    }

    fun isDeferred(): Boolean {
        return errorCode == 1
    }

    companion object {
        fun success(): DeepLinkResult {
            return DeepLinkResult(0)
        }

        fun deferred(): DeepLinkResult {
            return DeepLinkResult(1)
        }

        fun busy(): DeepLinkResult {
            // Carries a deep-link failure whose message is the localized try-again-later string.
            return DeepLinkResult(10, CommandError.deepLinkFailure(R.string.error_try_again_later.getString()))
        }

        fun appError(): DeepLinkResult {
            // Like nothingDeferred, this holds CommandError.NONE as its error.
            return DeepLinkResult(20)
        }

        fun unresolved(): DeepLinkResult {
            return DeepLinkResult(100, CommandError.deepLinkFailure())
        }

        fun nothingDeferred(): DeepLinkResult {
            return DeepLinkResult(110)
        }

        fun endpointError(error: CommandError): DeepLinkResult {
            // Keeps the supplied error as it is.
            return DeepLinkResult(999, error)
        }
    }
}
