/*
 * Builds a header bar from a TitleModel, with three slots (left, center and right) that each hold
 * gutter items, and then styles its corners, background color and shadow. onRenderLayout rebuilds
 * each slot: it empties the slot's ComponentGroup and its view group, and addGutterItem creates,
 * attaches and renders one sub-component per gutter model. onPopulateView renders every group
 * again. The attachToFragment overloads decide whether the title lives in the full-screen dialog
 * or in the fragment's own header, and then render it. The fade and wobble helpers find items by
 * model id across the three groups.
 */
package com.syrino.android.views.component.headers

import android.view.View
import android.view.ViewGroup
import com.syrino.android.R
import com.syrino.android.extensions.ColorPainter
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getDrawable
import com.syrino.android.extensions.gone
import com.syrino.android.extensions.setMargins
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.headers.TitleModel
import com.syrino.android.models.component.subcomponent.title.AvatarGutterModel
import com.syrino.android.models.component.subcomponent.title.BadgeGutterModel
import com.syrino.android.models.component.subcomponent.title.BaseGutterModel
import com.syrino.android.models.component.subcomponent.title.ButtonGutterModel
import com.syrino.android.models.component.subcomponent.title.IconGutterModel
import com.syrino.android.models.component.subcomponent.title.SpacerGutterModel
import com.syrino.android.models.component.subcomponent.title.TextGutterModel
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.component.ComponentGroup
import com.syrino.android.views.component.subcomponent.BaseSubComponent
import com.syrino.android.views.component.subcomponent.title.AvatarGutterItem
import com.syrino.android.views.component.subcomponent.title.BadgeGutterItem
import com.syrino.android.views.component.subcomponent.title.ButtonGutterItem
import com.syrino.android.views.component.subcomponent.title.IconGutterItem
import com.syrino.android.views.component.subcomponent.title.SpacerGutterItem
import com.syrino.android.views.component.subcomponent.title.TextGutterItem
import com.syrino.android.views.dialogs.component.FullScreenContainerDialog
import com.syrino.android.views.fragments.MBFragment
import com.syrino.android.views.fragments.component.DynamicComponentFragment
import com.syrino.android.views.fragments.component.FullComponentFragment
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.ui.SelfBalancingTitleLayout
import com.syrino.android.views.utils.AnimationHelper
import com.syrino.android.views.utils.ViewHelper
import timber.log.Timber

class TitleComponent(model: TitleModel)
    : BaseComponent<TitleComponent, TitleModel>(model)
{
    override fun getLayoutResource() = R.layout.component_title

    /**
     * Each group holds the sub-components of one slot, in model order; findItemById searches these
     * groups, not the views.
     */
    private val leftGutters = ComponentGroup()
    private val centerGutters = ComponentGroup()
    private val rightGutters = ComponentGroup()

    /**
     * Casts the root view each time it is read, so the component_title root must be a
     * SelfBalancingTitleLayout or a ClassCastException follows.
     */
    val layout: SelfBalancingTitleLayout get() = rootView as SelfBalancingTitleLayout

    override fun onInitializeLayout(view: View)
    {

    }

    override fun onRenderLayout()
    {
        // Clearing both the group and the views before adding keeps repeated renders from stacking
        // duplicate items in a slot.
        this.leftGutters.clear()
        this.layout.leftGroup.removeAllViews()
        for (gutter in this.model.leftItems)
        {
            addGutterItem(this.layout.leftGroup, this.leftGutters, gutter)
        }

        this.centerGutters.clear()
        this.layout.middleGroup.removeAllViews()
        for (gutter in this.model.centerItems)
        {
            addGutterItem(this.layout.middleGroup, this.centerGutters, gutter)
        }

        this.rightGutters.clear()
        this.layout.rightGroup.removeAllViews()
        for (gutter in this.model.rightItems)
        {
            addGutterItem(this.layout.rightGroup, this.rightGutters, gutter)
        }

        // Corner style
        when (model.cornerStyle)
        {
            // Corner style runs before color style because applyBackgroundColor reads it: with 0
            // the background is dropped and a plain color is set, and with 1 the rounded drawable
            // installed here is tinted.
            0 -> rootView.background = null
            1 -> rootView.background = getDrawable(R.drawable.rounded_top_rectangle_10dp_fill)
            else -> Timber.w("Unrecognized Corner Style: ${model.cornerStyle}")
        }

        // Color style
        when (model.colorStyle)
        {
            // Style 100 or 999 uses the theme header color, 101 the theme button color, 0 to 3
            // fixed color resources, and 200 or 201 the model's custom color. Any other value is
            // only logged, so the background keeps whatever the corner step left.
            100, 999 -> applyBackgroundColor(this.model.themeContext.headerColor)
            101 -> applyBackgroundColor(this.model.themeContext.buttonColor)
            0 -> applyBackgroundColor(getColor(R.color.white))
            1 -> applyBackgroundColor(getColor(R.color.grey_2))
            2 -> applyBackgroundColor(getColor(R.color.grey_1_alpha50))
            3 -> applyBackgroundColor(getColor(R.color.color_19))
            200, 201 -> applyBackgroundColor(this.model.customBackgroundColor)
            else -> Timber.w("Unrecognized Color Style: ${model.colorStyle}")
        }

        // Elevation
        ViewHelper.toggleElevation(this.model.hasShadow, ViewHelper.VERY_HIGH_ELEVATION, rootView)
    }

    /**
     * Each gutter item was already rendered once in attachItemView during onRenderLayout, so this
     * renders it a second time.
     */
    override fun onPopulateView()
    {
        this.leftGutters.renderAndPopulate()
        this.centerGutters.renderAndPopulate()
        this.rightGutters.renderAndPopulate()
    }

    /**
     * When the fragment's class uses popup navigation and the full-screen dialog is showing, the
     * container is hidden and the dialog hosts the title. Otherwise the root view is inflated into
     * the container. Both paths render afterwards and return this for chaining.
     */
    fun attachToFragment(fragment: MBFragment, containerView: View) : TitleComponent
    {
        // Is popup and fullscreen open? Attach to fullscreen
        if (FragmentNavigator.isPopupNavigation(fragment.javaClass) &&
            FullScreenContainerDialog.isShowing())
        {
            containerView.gone()
            FullScreenContainerDialog.attachTitleComponent(this)
        }
        // Otherwise, just render in this container view
        else
        {
            containerView.visible()
            attachRootView(containerView, fragment.layoutInflater)
        }

        this.renderAndPopulate()
        return this
    }

    /**
     * This makes the same choice as the overload above, but it edits the fragment's header list:
     * the title is removed from it when the dialog takes over, and added to it otherwise.
     */
    fun attachToFragment(fragment: FullComponentFragment) : TitleComponent
    {
        // Is popup and fullscreen open? Attach to fullscreen
        if (FragmentNavigator.isPopupNavigation(fragment) && FullScreenContainerDialog.isShowing())
        {
            fragment.removeHeaderComponent(this)
            FullScreenContainerDialog.attachTitleComponent(this)
        }
        else
        {
            fragment.addHeaderComponent(this)
        }

        this.renderAndPopulate()

        return this
    }

    /**
     * Under popup navigation, any title held by an existing full-screen dialog is removed first.
     * The title is always added to this fragment's header, unlike in the other overloads.
     */
    fun attachToFragment(fragment: DynamicComponentFragment) : TitleComponent
    {
        // Is popup? Detach title from fullscreen
        if (FragmentNavigator.isPopupNavigation(fragment))
        {
            FullScreenContainerDialog.getInstance()?.removeTitleComponent()
        }

        fragment.addHeaderComponent(this)
        this.renderAndPopulate()

        return this
    }

    /**
     * Like the fade-in, fade-out and wobble methods below, this does nothing until the layout is
     * initialized. An unknown id passes a null view to AnimationHelper.
     */
    fun fadeItemInSetup(itemId: String) : TitleComponent
    {
        if (isLayoutInitialized())
        {
            val component = findItemById(itemId)
            AnimationHelper.fadeInSetup(component?.rootView)
        }
        return this
    }

    fun fadeItemIn(itemId: String) : TitleComponent
    {
        if (isLayoutInitialized())
        {
            val component = findItemById(itemId)
            AnimationHelper.fadeIn(component?.rootView)
        }
        return this
    }

    fun fadeItemOut(itemId: String) : TitleComponent
    {
        if (isLayoutInitialized())
        {
            val component = findItemById(itemId)
            AnimationHelper.fadeOut(component?.rootView)
        }
        return this
    }

    fun wobbleItem(itemId: String) : TitleComponent
    {
        if (isLayoutInitialized())
        {
            val component = findItemById(itemId)
            AnimationHelper.zoomWobbleView(component?.rootView)
        }
        return this
    }

    /**
     * For any color style other than 999, each gutter model has its colors aligned to the header's
     * style and theme before its view is built. A model of an unlisted type is logged and skipped,
     * so it gets no view and is never added to the group.
     */
    private fun addGutterItem(view: View, group: ComponentGroup, model: BaseGutterModel<out BaseGutterModel<*>>)
    {
        if (this.model.colorStyle != 999)
        {
            model.alignColors(this.model.colorStyle, this.model.themeContext)
        }

        when (model)
        {
            is AvatarGutterModel ->
            {
                val component = AvatarGutterItem(model)
                attachItemView(component, model, view)

                group += component
            }

            is BadgeGutterModel ->
            {
                val component = BadgeGutterItem(model)
                attachItemView(component, model, view)

                group += component
            }

            is ButtonGutterModel ->
            {
                val component = ButtonGutterItem(model)
                attachItemView(component, model, view)

                group += component
            }

            is IconGutterModel ->
            {
                val component = IconGutterItem(model)
                attachItemView(component, model, view)

                group += component
            }

            is TextGutterModel ->
            {
                val component = TextGutterItem(model)
                attachItemView(component, model, view)

                group += component
            }

            is SpacerGutterModel ->
            {
                val component = SpacerGutterItem(model)
                attachItemView(component, model, view)

                group += component
            }

            else ->
            {
                Timber.w("Unknown Gutter Model Type: ${model.javaClass.simpleName}")
            }
        }
    }

    private fun attachItemView(component: BaseSubComponent<*, *>, model: BaseGutterModel<out BaseGutterModel<*>>, view: View)
    {
        // The slot view is cast to ViewGroup, and the item view is inflated with the component's
        // inflater and saved state.
        val itemView = component.createView(inflater, view as ViewGroup, mSavedInstanceState)
        // A view that already has a parent must be detached first, because addView throws
        // IllegalStateException for a view that already has a parent.
        if (itemView.parent != null)
        {
            (itemView.parent as ViewGroup).removeView(itemView)
        }
        view.addView(itemView)
        component.renderAndPopulate()

        // Offset this item's margins
        itemView.setMargins(model.leftMargin, 0, model.rightMargin, 0)
    }

    private fun applyBackgroundColor(color: Int)
    {
        // Corner styles other than 0 and 1 paint nothing, even when the color style is known.
        when (model.cornerStyle)
        {
            0 -> rootView.setBackgroundColor(color)
            1 -> ColorPainter.paintColor(rootView.background, color)
        }
    }

    private fun findItemById(id: String) : BaseSubComponent<*, *>?
    {
        // Search order is left, then center, then right, so when ids repeat the first match in
        // that order wins; null means no item has the id.
        return (this.leftGutters.toList().firstOrNull { it.model.id == id }
            ?: this.centerGutters.toList().firstOrNull { it.model.id == id }
            ?: this.rightGutters.toList().firstOrNull { it.model.id == id }) as BaseSubComponent<*, *>?
    }
}
