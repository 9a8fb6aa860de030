package com.syrino.android.presenters

import com.syrino.android.presenters.network.CommandError

/** How a config fetch ended: error code 0 on success (AppConfig.fetch names the others). */
class AppConfigResult(val errorCode: Int, val originalError: CommandError)
{
    val isSuccess: Boolean
        get() = errorCode == 0
}
