package com.syrino.android.views.widgets

import android.view.LayoutInflater
import android.view.View

/** A header row above a feed's cards: inflated once by the feed's adapter, populated on each bind. */
interface RecyclerViewHeader
{
    fun inflate(inflater: LayoutInflater): View

    fun populate(view: View)
}
