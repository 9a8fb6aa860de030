package com.syrino.android.presenters

import com.syrino.android.presenters.network.CommandError

/** How a session step ended: error code 0 on success, 40 a saved session that is gone, 1 any other failure. */
class AppSessionResult(val errorCode: Int, val originalError: CommandError)
{
    val isSuccess: Boolean
        get() = errorCode == 0

    companion object
    {
        @JvmField
        val SUCCESS = AppSessionResult(0, CommandError.NONE)
    }
}
