@file:JvmName("ViewKt")

package com.syrino.android.extensions

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintSet

fun View?.visible(show: Boolean = true)
{
    this?.visibility = if (show) View.VISIBLE else View.GONE
}

fun View?.gone()
{
    this?.visibility = View.GONE
}

fun View?.invisible()
{
    this?.visibility = View.INVISIBLE
}

/** Shows the view and runs [action] on it, or hides it (gone). */
fun <T : View> T?.toggleVisibilityWithAction(show: Boolean, action: T.() -> Unit)
{
    visible(show)
    if (show && this != null) action()
}

/** Shows or hides (gone) the view through the constraint set that is applied to its layout. */
fun View?.toggleShowGone(show: Boolean, constraintSet: ConstraintSet) =
    this?.let { constraintSet.setVisibility(it.id, if (show) View.VISIBLE else View.GONE) }

/** Shows or hides (gone) the views with these ids in the constraint set. */
fun ConstraintSet.toggleShowGone(show: Boolean, vararg viewIds: Int) =
    viewIds.forEach { setVisibility(it, if (show) View.VISIBLE else View.GONE) }

fun View?.toggleShowInvisible(show: Boolean, constraintSet: ConstraintSet) =
    this?.let { constraintSet.setVisibility(it.id, if (show) View.VISIBLE else View.INVISIBLE) }

val View.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(context)

@get:JvmName("inflaterOf")
val ViewGroup.inflater: LayoutInflater
    get() = LayoutInflater.from(context)

fun ViewGroup.getInflater(): LayoutInflater = inflater

fun ViewGroup.inflate(@LayoutRes layout: Int, attachToRoot: Boolean = false): View =
    inflater.inflate(layout, this, attachToRoot)

fun ViewGroup.deleteViewsWithId(@IdRes id: Int)
{
    for (i in childCount - 1 downTo 0) if (getChildAt(i).id == id) removeViewAt(i)
}

/** Sets the margins that are given; a null one keeps its value. */
fun View?.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null)
{
    val params = this?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(left ?: params.leftMargin, top ?: params.topMargin,
                      right ?: params.rightMargin, bottom ?: params.bottomMargin)
    this.layoutParams = params
}

fun View.setLayoutParamsGravity(gravity: Int)
{
    when (val params = layoutParams)
    {
        is FrameLayout.LayoutParams -> params.gravity = gravity
        is LinearLayout.LayoutParams -> params.gravity = gravity
        else -> return
    }
    requestLayout()
}

fun View.setLayoutParamsHeight(height: Int)
{
    layoutParams?.let {
        it.height = height
        layoutParams = it
    }
}

fun View.addRelativeLayoutRule(verb: Int)
{
    (layoutParams as? RelativeLayout.LayoutParams)?.let {
        it.addRule(verb)
        layoutParams = it
    }
}

/** Runs [action] on the view after the current layout pass. */
fun <T : View> T.postApply(action: T.() -> Unit)
{
    post { action() }
}

/** Posts [action] to the view's queue, after [delayMillis]; nothing runs once the view is detached. */
fun View.safePost(action: () -> Unit, delayMillis: Long = 0L)
{
    postDelayed({ if (isAttachedToWindow || parent != null) action() }, delayMillis)
}

/** The width of the text in pixels, drawn in the text appearance [style]. */
fun String.measureTextForStyle(@StyleRes style: Int): Float =
    TextView(com.syrino.android.contexts.MBApplication.getContext()).let {
        it.setTextAppearance(style)
        it.paint.measureText(this)
    }

fun Drawable?.paint(@ColorRes color: Int) = ColorPainter.paint(this, color)

fun ImageView?.paint(@ColorRes color: Int) = ColorPainter.paint(this, color)

fun ImageView?.paintColor(@ColorInt color: Int) = ColorPainter.paintColor(this, color)

fun ImageView.removePaint() = clearColorFilter()

private const val PARENT = ConstraintSet.PARENT_ID

/** Spans the view across the width of [otherId] (0: the parent). */
fun ConstraintSet.matchWidth(@IdRes viewId: Int, @IdRes otherId: Int): ConstraintSet = apply {
    val target = if (otherId == 0) PARENT else otherId
    connect(viewId, ConstraintSet.LEFT, target, ConstraintSet.LEFT)
    connect(viewId, ConstraintSet.RIGHT, target, ConstraintSet.RIGHT)
    constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
}

/** Spans the view across the height of [otherId] (0: the parent). */
fun ConstraintSet.matchHeight(@IdRes viewId: Int, @IdRes otherId: Int): ConstraintSet = apply {
    val target = if (otherId == 0) PARENT else otherId
    connect(viewId, ConstraintSet.TOP, target, ConstraintSet.TOP)
    connect(viewId, ConstraintSet.BOTTOM, target, ConstraintSet.BOTTOM)
    constrainHeight(viewId, ConstraintSet.MATCH_CONSTRAINT)
}

/** Puts the view in the bottom left corner of [targetId]. */
fun ConstraintSet.toBottomLeft(@IdRes viewId: Int, @IdRes targetId: Int): ConstraintSet = apply {
    connect(viewId, ConstraintSet.BOTTOM, targetId, ConstraintSet.BOTTOM)
    connect(viewId, ConstraintSet.LEFT, targetId, ConstraintSet.LEFT)
}

/** Sets both side margins; with [connectLeft] the view's left also goes to the parent's left. */
fun ConstraintSet.setLeftRightMargins(@IdRes viewId: Int, margin: Int, connectLeft: Boolean): ConstraintSet = apply {
    if (connectLeft) connect(viewId, ConstraintSet.LEFT, PARENT, ConstraintSet.LEFT)
    setMargin(viewId, ConstraintSet.LEFT, margin)
    setMargin(viewId, ConstraintSet.RIGHT, margin)
}
