/*
 * Stacks child components vertically in a LinearLayout and draws the background from the model.
 * The root gets a colour, an optional image sits behind the children, and in BOX style the
 * container gets a tinted rounded drawable. addChild, removeChild and clearChildren delegate to
 * the composite base. The height rules are applied from the model at render. setStyle does not
 * re-render, so the factories set the style right after construction.
 */
package com.syrino.android.views.component.generic

import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.generic.ContainerModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.BaseCompositeComponent
import com.syrino.android.views.ui.AsyncImageView

/**
 * A vertical stack of child components over a color or image background. Style BOX draws the
 * children in a rounded box.
 */
class ContainerComponent(model: ContainerModel) : BaseCompositeComponent<ContainerComponent, ContainerModel>(model)
{
    /**
     * Holds the two style constants, PLAIN and BOX.
     */
    annotation class Style
    {
        companion object
        {
            const val PLAIN = 0
            const val BOX = 10
        }
    }

    private var style = Style.PLAIN

    /**
     * Looked up on every access.
     */
    val container: ViewGroup get() = rootView.findViewById<LinearLayout>(R.id.container)

    override fun getLayoutResource(): Int = R.layout.component_container

    override fun getChildContainer(): ViewGroup = container

    override fun onSetupComponents() = Unit

    override fun onRenderLayout()
    {
        if (style == Style.BOX)
        {
            container.setBackgroundResource(R.drawable.rounded_rectangle_4dp_fill)
            // The box takes the model's colour (a poll's, a space's; none when transparent), or white when not light.
            container.background.mutate().setTint(if (model.isLightColor) model.backgroundColor else Color.WHITE)
        }
        else container.background = null
        // In BOX style with colour 0, the root's background is left as it was. In PLAIN style,
        // every colour, 0 (transparent) included, is written to the root.
        if (model.backgroundColor != 0 || style != Style.BOX) rootView.setBackgroundColor(model.backgroundColor)
        rootView.minimumHeight = model.minimumHeight
        // Only applies when the root already has layout params. A positive fixedHeight wins over
        // matchParentHeight: fixedHeight 200 gives 200 px even with matchParentHeight set, and 0
        // without it gives WRAP_CONTENT.
        rootView.layoutParams?.height =
            if (model.fixedHeight > 0) model.fixedHeight
            else if (model.matchParentHeight) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun onPopulateView()
    {
        rootView.findViewById<AsyncImageView>(R.id.container_background).apply {
            // Without a background image, the image view is hidden and no load is started.
            visible(model.hasBackgroundImage())
            if (model.hasBackgroundImage()) load(model.backgroundImageUrl)
        }
    }

    /**
     * Unlike ButtonComponent.setStyle, this does not re-render, so a later style change shows only
     * at the next render.
     */
    fun setStyle(style: Int): ContainerComponent = apply { this.style = style }

    fun addChild(component: BaseComponent<*, *>): ContainerComponent = addComponent(component)

    fun removeChild(component: BaseComponent<*, *>): ContainerComponent = removeComponent(component)

    fun clearChildren(): ContainerComponent = clearAllComponents()

    /**
     * Checks membership in the composite base's components list.
     */
    fun hasChild(component: BaseComponent<*, *>): Boolean = components.contains(component)

    companion object
    {
        @JvmStatic
        fun create(): ContainerComponent = ContainerComponent(ContainerModel())

        @JvmStatic
        fun createBox(): ContainerComponent = ContainerComponent(ContainerModel()).setStyle(Style.BOX)

        /** A white box, as a feed card's body. */
        @JvmStatic
        fun createCard(): ContainerComponent = ContainerComponent(ContainerModel().setWhiteColor()).setStyle(Style.BOX)
    }
}
