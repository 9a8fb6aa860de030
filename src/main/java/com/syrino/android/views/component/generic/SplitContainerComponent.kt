/*
 * Places up to three child components into the layout's left, center and right frames and lays out
 * the row. Children set before the root exists are only stored and get attached in
 * onInitializeLayout; children set afterwards are attached at once. Render sets the row's gravity,
 * padding, colours, height and column weights. Populate re-renders and repopulates every child.
 */
package com.syrino.android.views.component.generic

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.syrino.android.R
import com.syrino.android.models.component.generic.SplitContainerModel
import com.syrino.android.views.component.BaseComponent

/**
 * A row of up to three components: left, center and right (see SplitContainerModel for how the
 * columns share the width). Alignments: 0 start/top, 1 center, 2 end/bottom.
 */
class SplitContainerComponent(model: SplitContainerModel)
    : BaseComponent<SplitContainerComponent, SplitContainerModel>(model)
{
    private var leftComponent: BaseComponent<*, *>? = null
    var centerComponent: BaseComponent<*, *>? = null
        private set
    var rightComponent: BaseComponent<*, *>? = null
        private set
    /**
     * Defaults are centred vertically and at the start horizontally.
     */
    private var verticalAlignment = 1
    private var horizontalAlignment = 0

    /**
     * The layout's root must be a LinearLayout for the gravity and weights below.
     */
    private val row: LinearLayout get() = rootView as LinearLayout

    override fun getLayoutResource(): Int = R.layout.component_split_container

    override fun onInitializeLayout(view: View)
    {
        leftComponent?.let { attach(it, R.id.split_left) }
        centerComponent?.let { attach(it, R.id.split_center) }
        rightComponent?.let { attach(it, R.id.split_right) }
    }

    override fun onRenderLayout()
    {
        val vertical = when (verticalAlignment) { 0 -> Gravity.TOP; 2 -> Gravity.BOTTOM; else -> Gravity.CENTER_VERTICAL }
        val horizontal = when (horizontalAlignment) { 1 -> Gravity.CENTER_HORIZONTAL; 2 -> Gravity.END; else -> Gravity.START }
        // Vertical 2 with horizontal 1 gives BOTTOM or CENTER_HORIZONTAL; unknown values fall back
        // to vertical centre and horizontal start.
        row.gravity = vertical or horizontal
        row.setPadding(model.internalPadding, model.internalPadding, model.internalPadding, model.internalPadding)
        // A null colour leaves the current background as it is.
        model.backgroundColor?.let { row.setBackgroundColor(it) }
        if (model.height > 0) row.layoutParams?.let { it.height = model.height }

        val left = rootView.findViewById<FrameLayout>(R.id.split_left)
        val right = rootView.findViewById<FrameLayout>(R.id.split_right)
        when
        {
            // columnWidth 0 lets both side columns wrap their content, and 1 splits the free width
            // equally between left and right. Any other value, such as 2 from
            // setLeftComponentOnly, gives all of it to the left column while the right one wraps.
            // The center frame is never weighed.
            model.columnWidth == 0 -> { weigh(left, 0f); weigh(right, 0f) }
            model.columnWidth == 1 -> { weigh(left, 1f); weigh(right, 1f) }
            else -> { weigh(left, 1f); weigh(right, 0f) }
        }
        // Without a custom colour, the right frame is reset to colour 0, which is fully
        // transparent.
        model.customRightComponentBgColor?.let { right.setBackgroundColor(it) } ?: right.setBackgroundColor(0)
        // With no center component, its frame takes no space.
        rootView.findViewById<View>(R.id.split_center).visibility = if (centerComponent != null) View.VISIBLE else View.GONE
    }

    override fun onPopulateView()
    {
        leftComponent?.renderAndPopulate()
        centerComponent?.renderAndPopulate()
        rightComponent?.renderAndPopulate()
    }

    fun getLeftComponent(): BaseComponent<*, *>? = leftComponent

    fun setLeftComponent(component: BaseComponent<*, *>): SplitContainerComponent =
        apply { leftComponent = component; attach(component, R.id.split_left) }

    /** Null leaves the column empty. */
    fun setCenterComponent(component: BaseComponent<*, *>?): SplitContainerComponent =
        apply { centerComponent = component; attach(component, R.id.split_center) }

    /** Null leaves the column empty. */
    fun setRightComponent(component: BaseComponent<*, *>?): SplitContainerComponent =
        apply { rightComponent = component; attach(component, R.id.split_right) }

    /** The left component alone, taking the whole row. */
    fun setLeftComponentOnly(component: BaseComponent<*, *>): SplitContainerComponent
    {
        // Clears every column first, then sets column width 2 so the left frame takes all the free
        // width.
        clearComponentAndViews()
        model.setColumnWidth(2)
        return setLeftComponent(component)
    }

    fun clearComponentAndViews(): SplitContainerComponent
    {
        leftComponent = null
        centerComponent = null
        rightComponent = null
        if (hasRootView())
        {
            // The views are removed too, so old children do not stay on screen after the fields
            // are cleared.
            listOf(R.id.split_left, R.id.split_center, R.id.split_right)
                .forEach { rootView.findViewById<FrameLayout>(it).removeAllViews() }
        }
        return this
    }

    fun setVerticalAlignment(alignment: Int): SplitContainerComponent = apply { verticalAlignment = alignment }

    override fun setHorizontalAlignment(alignment: Int): SplitContainerComponent = apply { horizontalAlignment = alignment }

    private fun attach(component: BaseComponent<*, *>?, frameId: Int)
    {
        // Without a root the component is only stored, and onInitializeLayout attaches it later.
        if (!hasRootView()) return
        val frame = rootView.findViewById<FrameLayout>(frameId)
        // Clears whatever the frame held before, so a null component leaves the frame empty.
        frame.removeAllViews()
        if (component == null) return
        // A component that already has a view reuses it instead of getting a new one. That view is
        // first detached from any former parent, because a view can have only one parent and
        // addView would otherwise throw.
        val view = if (component.hasRootView()) component.rootView else component.createView(inflater, frame)
        (view.parent as? ViewGroup)?.removeView(view)
        frame.addView(view)
        component.renderAndPopulate()
    }

    private fun weigh(view: View, weight: Float)
    {
        // The frames must sit directly in the row so that their params are LinearLayout params; a
        // weighted frame gets width 0 so the weight alone decides it, and an unweighted one wraps
        // its content.
        view.layoutParams = (view.layoutParams as LinearLayout.LayoutParams).apply {
            width = if (weight > 0f) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
            this.weight = weight
        }
    }
}
