/*
 * Base screen that builds its view hierarchy in code and places components into three stacked
 * sections. onCreateView layers a background image, a tint view, the header/body/footer column and
 * a floating badge in a FrameLayout. onViewCreated calls the subclass's onSetupComponents, applies
 * the stored background, margins and badge, then renders every component. Components are tracked
 * in one list per section next to their containers, and the lists are cleared in onDestroyView.
 * Style setters store their value and re-apply it whenever a view exists.
 */
package com.syrino.android.views.fragments.component

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.syrino.android.R
import com.syrino.android.presenters.asset.RemoteAsset
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.fragments.MBFragment
import timber.log.Timber

/**
 * A screen built from components: a header, a body (scrolling unless canBodyScroll says no) and
 * a footer, over a background colour, image or tint, with an optional floating badge.
 * Subclasses add their components in onSetupComponents.
 */
abstract class FullComponentFragment : MBFragment()
{
    /**
     * Per-section lists in display order; renderAndPopulate walks them header first, then body,
     * then footer.
     */
    private val headerComponents = ArrayList<BaseComponent<*, *>>()
    private val bodyComponents = ArrayList<BaseComponent<*, *>>()
    private val footerComponents = ArrayList<BaseComponent<*, *>>()

    /**
     * Null outside the view's lifetime: set in onCreateView, cleared in onDestroyView.
     */
    private var headerContainer: LinearLayout? = null
    private var bodyContainer: LinearLayout? = null
    private var footerContainer: LinearLayout? = null
    private var backgroundImage: ImageView? = null
    private var backgroundTint: View? = null
    private var floatingBadge: TextView? = null

    /**
     * Null means not set, so applyBackground leaves that part as it is.
     */
    private var backgroundColor: Int? = null
    private var bodyBackgroundColor: Int? = null
    private var backgroundImageUrl: String? = null
    private var backgroundTintColor: Int? = null
    /**
     * Padding overrides in left, top, right, bottom order; a null entry keeps the container's
     * current padding.
     */
    private var bodyMargins = arrayOfNulls<Int>(4)
    private var footerMargins = arrayOfNulls<Int>(4)

    /**
     * Each badge setter re-applies the badge at once; that does nothing until onCreateView has
     * made the badge view.
     */
    var floatingBadgeTitle = ""
        set(value) { field = value; applyFloatingBadge() }
    @DrawableRes
    var floatingBadgeIcon = 0
        set(value) { field = value; applyFloatingBadge() }
    var floatingBadgeClickListener: View.OnClickListener? = null
        set(value) { field = value; applyFloatingBadge() }
    var shouldShowFloatingBadge = false
        set(value) { field = value; applyFloatingBadge() }

    /** The dialog this screen is shown in, if any. */
    val containerHost: Fragment?
        get() = parentFragment

    val rootView: View
        get() = requireView()

    val viewContext: Context
        get() = requireContext()

    protected abstract fun onSetupComponents()

    /** With false the body does not scroll (it holds its own scrolling list). */
    open fun canBodyScroll(): Boolean = true

    /** Draws the parts that depend on loaded data; called after setup. */
    open fun onRender() {}

    /**
     * Layering inside the FrameLayout, bottom to top: image, tint, content column, badge.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val context = requireContext()
        val root = FrameLayout(context)
        backgroundImage = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        backgroundTint = View(context)
        root.addView(backgroundImage, matchParent())
        root.addView(backgroundTint, matchParent())

        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        headerContainer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        bodyContainer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        footerContainer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        column.addView(headerContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 lets the body take whatever height the header and footer leave.
        val bodyParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        if (canBodyScroll())
        {
            // isFillViewport stretches a short body to full height; the tag lets scrollToView and
            // DynamicComponentFragment find this ScrollView.
            val scroll = ScrollView(context).apply { isFillViewport = true; tag = BODY_SCROLL_TAG }
            scroll.addView(bodyContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            column.addView(scroll, bodyParams)
        }
        else
        {
            // Without a ScrollView the body is sized to the remaining space, for children that
            // scroll themselves.
            column.addView(bodyContainer, bodyParams)
        }
        column.addView(footerContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(column, matchParent())

        floatingBadge = TextView(context).apply {
            id = R.id.floating_badge
            setBackgroundResource(R.drawable.floating_badge_background)
            setTextColor(Color.WHITE)
            visibility = View.GONE
        }
        root.addView(floatingBadge, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                                             Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // Setup runs before the apply calls so that styles set during onSetupComponents land on
        // the new view.
        onSetupComponents()
        applyBackground()
        applyMargins()
        applyFloatingBadge()
        renderAndPopulate()
        // onRender comes last, after every component has been rendered once.
        onRender()
    }

    override fun onDestroyView()
    {
        // onSetupComponents adds them again to the next view.
        headerComponents.clear()
        bodyComponents.clear()
        footerComponents.clear()
        // Until the next onCreateView, add and remove calls only change the lists.
        headerContainer = null
        bodyContainer = null
        footerContainer = null
        super.onDestroyView()
    }

    //region Components
    fun addHeaderComponent(component: BaseComponent<*, *>) = add(component, headerComponents, headerContainer)

    fun removeHeaderComponent(component: BaseComponent<*, *>) = remove(component, headerComponents, headerContainer)

    fun clearHeaderComponent() = clear(headerComponents, headerContainer)

    /**
     * Each component is appended in argument order; one already in the body is skipped.
     */
    fun addBodyComponent(vararg components: BaseComponent<*, *>) = components.forEach { add(it, bodyComponents, bodyContainer) }

    /** Adds the component at [index] of the body (e.g. under the header's other components). */
    fun addBodyComponentAt(index: Int, component: BaseComponent<*, *>)
    {
        // With 2 body components and index 0, the new one is first appended (size 3), then moved
        // to slot 0 in both list and container. An index past the end, such as 7, is clamped to 2,
        // the last slot. A component already in the body is just moved.
        add(component, bodyComponents, bodyContainer)
        val at = index.coerceIn(0, bodyComponents.size - 1)
        bodyComponents.remove(component)
        bodyComponents.add(at, component)
        bodyContainer?.let { container ->
            container.removeView(component.rootView)
            container.addView(component.rootView, at)
        }
    }

    fun removeBodyComponent(component: BaseComponent<*, *>) = remove(component, bodyComponents, bodyContainer)

    fun clearBodyComponents() = clear(bodyComponents, bodyContainer)

    fun addFooterComponent(component: BaseComponent<*, *>) = add(component, footerComponents, footerContainer)

    /**
     * Iterates a new combined list, so a component that adds or removes components while rendering
     * doesn't disturb the loop.
     */
    fun renderAndPopulate()
    {
        (headerComponents + bodyComponents + footerComponents).forEach { it.renderAndPopulate() }
    }

    private fun add(component: BaseComponent<*, *>, list: MutableList<BaseComponent<*, *>>, container: LinearLayout?)
    {
        // Adding twice is ignored, so a component never appears twice in one section.
        if (list.contains(component)) return
        list.add(component)
        // With no container the component is only listed.
        container ?: return
        // An existing view is reused; otherwise the component creates it now with this fragment's
        // inflater.
        val view = if (component.hasRootView()) component.rootView else component.createView(layoutInflater, container)
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view)
    }

    private fun remove(component: BaseComponent<*, *>, list: MutableList<BaseComponent<*, *>>, container: LinearLayout?)
    {
        list.remove(component)
        // A component that never made a view has nothing to detach.
        if (component.hasRootView()) container?.removeView(component.rootView)
    }

    private fun clear(list: MutableList<BaseComponent<*, *>>, container: LinearLayout?)
    {
        list.clear()
        // Empties the whole section container, including views added there other than through the
        // list.
        container?.removeAllViews()
    }
    //endregion

    //region Container
    fun withBodyMargins(left: Int?, top: Int?, right: Int?, bottom: Int?)
    {
        // Replaces all four values at once; pass null for a side to keep its padding.
        bodyMargins = arrayOf(left, top, right, bottom)
        applyMargins()
    }

    fun withFooterMargins(left: Int?, top: Int?, right: Int?, bottom: Int?)
    {
        footerMargins = arrayOf(left, top, right, bottom)
        applyMargins()
    }

    fun withContainerBackgroundColor(color: Int)
    {
        backgroundColor = color
        applyBackground()
    }

    fun setBackgroundColor(color: Int) = withContainerBackgroundColor(color)

    fun withBodyBackgroundColor(color: Int)
    {
        bodyBackgroundColor = color
        applyBackground()
    }

    /** Scrolls the body so that [view], one of its components' views, shows at the top. */
    fun scrollToView(view: View?)
    {
        view ?: return
        // view.top is measured from the view's parent, so the position matches only for a view
        // placed directly in the body container.
        rootView.findViewWithTag<ScrollView>(BODY_SCROLL_TAG)?.smoothScrollTo(0, view.top)
    }

    fun withContainerBackgroundImage(url: String)
    {
        backgroundImageUrl = url
        applyBackground()
    }

    fun withContainerBackgroundTint(color: Int)
    {
        backgroundTintColor = color
        applyBackground()
    }

    private fun applyBackground()
    {
        // Does nothing before the view exists; onViewCreated applies the stored values then.
        val root = view ?: return
        backgroundColor?.let { root.setBackgroundColor(it) }
        bodyBackgroundColor?.let { bodyContainer?.setBackgroundColor(it) }
        backgroundTintColor?.let { backgroundTint?.setBackgroundColor(it) }
        // A blank URL is skipped; the bitmap is set when it loads, and a failure is only logged.
        backgroundImageUrl?.takeIf { it.isNotBlank() }?.let { url ->
            RemoteAsset.asyncLoadBitmap(this, url, { bitmap -> backgroundImage?.setImageBitmap(bitmap) },
                                        { Timber.w("Could not load background image %s", url) })
        }
    }

    private fun applyMargins()
    {
        applyPadding(bodyContainer, bodyMargins)
        applyPadding(footerContainer, footerMargins)
    }

    private fun applyPadding(container: View?, margins: Array<Int?>)
    {
        container ?: return
        // Values are pixels as given: (16, null, 16, null) sets left and right to 16 and keeps top
        // and bottom.
        container.setPadding(margins[0] ?: container.paddingLeft, margins[1] ?: container.paddingTop,
                             margins[2] ?: container.paddingRight, margins[3] ?: container.paddingBottom)
    }

    private fun applyFloatingBadge()
    {
        // There is no badge before onCreateView; onViewCreated calls this again.
        val badge = floatingBadge ?: return
        badge.text = floatingBadgeTitle
        // The icon sits right of the text; 0 means no icon.
        badge.setCompoundDrawablesWithIntrinsicBounds(0, 0, floatingBadgeIcon, 0)
        badge.setOnClickListener(floatingBadgeClickListener)
        badge.visibility = if (shouldShowFloatingBadge) View.VISIBLE else View.GONE
    }
    //endregion

    companion object
    {
        // Set on the body ScrollView so it can be found by tag from the root view.
        const val BODY_SCROLL_TAG = "component_fragment:body_scroll"
    }

    private fun matchParent() = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
}
