package com.syrino.android.presenters.network

import com.syrino.android.R
import com.syrino.android.extensions.getString

/**
 * A failed command: the HTTP status of a server answer, or one of the client codes below, and the
 * message to show (null when there is none). An exception, so that it can be logged as one.
 */
class CommandError(val status: Int, override val message: String?) : Exception(message)
{
    fun isStatus(status: Int): Boolean = this.status == status

    /** The first whole number in the message (e.g. the space id of a 402), or [default]. */
    fun parseLongFromMessage(default: Long): Long
    {
        return message?.let { Regex("-?\\d+").find(it)?.value?.toLongOrNull() } ?: default
    }

    override fun toString(): String = "CommandError($status: $message)"

    companion object
    {
        // Codes of errors raised on the device, outside the HTTP range.
        const val STATUS_NONE = 0
        const val STATUS_NETWORK = 1
        const val STATUS_CLIENT = 2
        const val STATUS_DEEP_LINK = 3

        @JvmField
        val NONE = CommandError(STATUS_NONE, null)

        @JvmStatic
        fun genericError(status: Int) = CommandError(status, R.string.error_try_again.getString())

        @JvmStatic
        fun genericClientError(message: String?) = CommandError(STATUS_CLIENT, message)

        @JvmStatic
        @JvmOverloads
        fun deepLinkFailure(message: String? = R.string.error_try_again.getString()) =
            CommandError(STATUS_DEEP_LINK, message)
    }
}
