package com.syrino.android.models.utils

/**
 * What a card's more menu did, for the screen that opened it: 0 nothing (cancelled), 1-9 the
 * action taken, 100 an action whose result comes later.
 */
class MoreMenuResult private constructor(val menuAction: Int)
{
    companion object
    {
        @JvmStatic
        fun create(menuAction: Int) = MoreMenuResult(menuAction)
    }
}
