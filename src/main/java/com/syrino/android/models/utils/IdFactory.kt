package com.syrino.android.models.utils

import java.util.concurrent.atomic.AtomicInteger

object IdFactory
{
    private val nextRequestCode = AtomicInteger(1000)

    /** A new request code; fragments take only the lower 16 bits. */
    @JvmStatic
    fun generateActivityResultRequestCode(): Int = nextRequestCode.getAndIncrement() and 0xFFFF
}
