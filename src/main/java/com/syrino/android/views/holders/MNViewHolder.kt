package com.syrino.android.views.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The app's base view holder.
 */
open class MNViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
