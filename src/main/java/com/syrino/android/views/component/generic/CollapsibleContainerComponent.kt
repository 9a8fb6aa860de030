/*
 * Base for collapsible sections: subclasses add children, which go into collapsible_content. A
 * header tap calls toggleExpansion with the opposite state. toggleExpansion stores the state in
 * the model, runs the model's optional pre-expansion listener, then marks the model dirty. On
 * render, the content is shown or hidden and the chevron turned; on populate, the summary appears
 * only while collapsed.
 */
package com.syrino.android.views.component.generic

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.generic.CollapsibleContainerModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.BaseCompositeComponent
import com.syrino.android.views.ui.CustomTextView

/**
 * A box with a header that expands and collapses the children below it (addChild).
 */
abstract class CollapsibleContainerComponent<C, M : CollapsibleContainerModel>(model: M) : BaseCompositeComponent<C, M>(model)
{
    override fun getLayoutResource(): Int = R.layout.component_collapsible_container

    override fun getChildContainer(): ViewGroup = rootView.findViewById(R.id.collapsible_content)

    override fun onSetupComponents() = Unit

    override fun onInitializeLayout(view: View)
    {
        super.onInitializeLayout(view)
        // The root's click listener is removed, so only a header tap toggles the section.
        detachRootViewClickListener()
        view.findViewById<View>(R.id.collapsible_header).setOnClickListener { toggleExpansion(!model.isExpanded) }
    }

    override fun onRenderLayout()
    {
        getChildContainer().visible(model.isExpanded)
        // Turned 180 degrees while expanded and back to 0 when collapsed.
        rootView.findViewById<ImageView>(R.id.collapsible_chevron).rotation = if (model.isExpanded) 180f else 0f
    }

    override fun onPopulateView()
    {
        rootView.findViewById<CustomTextView>(R.id.collapsible_header_text).apply {
            text = model.headerText
            // The header turns color_19 while the model reports a header error, and grey_1
            // otherwise.
            setTextColor(getColor(if (model.hasHeaderError) R.color.color_19 else R.color.grey_1))
        }
        rootView.findViewById<CustomTextView>(R.id.collapsible_summary).apply {
            text = model.contentSummary
            // The summary stands in for hidden content: it shows only while collapsed and when
            // non-empty.
            visible(!model.isExpanded && model.contentSummary.isNotEmpty())
        }
    }

    fun addChild(component: BaseComponent<*, *>): C = addComponent(component)

    /** Sets the expansion, lets the model's listener act on it, then renders the section. */
    fun toggleExpansion(expand: Boolean)
    {
        model.isExpanded = expand
        // Runs after isExpanded is updated but before markDirty, so the listener sees the new
        // state before anything is redrawn.
        model.preExpansionListener?.invoke()
        model.markDirty()
    }
}
