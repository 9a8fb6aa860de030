package com.syrino.android.presenters.utils

import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNConsumer

/** Callbacks that do nothing, for calls whose answer nobody waits for. */
object RxUtil
{
    @JvmStatic
    fun getEmptyAction(): MNAction = MNAction {}

    @JvmStatic
    fun <T> getEmptyConsumer(): MNConsumer<T> = MNConsumer {}
}
