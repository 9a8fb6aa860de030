package com.syrino.android.views.holders

import androidx.recyclerview.widget.RecyclerView
import com.syrino.android.views.component.BaseComponent

/**
 * A list row that shows a component; the component's view must exist already.
 */
class ComponentViewHolder<C : BaseComponent<*, *>>(val component: C) : RecyclerView.ViewHolder(component.rootView)

fun <C : BaseComponent<*, *>> C.wrapInVH(): ComponentViewHolder<C> = ComponentViewHolder(this)
