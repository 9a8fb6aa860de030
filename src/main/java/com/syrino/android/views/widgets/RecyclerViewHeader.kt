package com.syrino.android.views.widgets

import android.view.LayoutInflater
import android.view.View

/**
 * A header row that a feed list shows above its items: inflated once, populated on each bind.
 */
interface RecyclerViewHeader
{
    fun inflate(inflater: LayoutInflater): View

    fun populate(headerView: View)
}
