/*
 * Renders a hot-cold poll with two states, chosen in onPopulateView by model.shouldShowDetail().
 * Before a vote, a gradient bar takes a drag: moveBalloon moves and tints a balloon, and on
 * release the x position becomes a vote from 0 to 9 that is passed to voteListener as a
 * ChoiceData. In the detail state, a ChartView shows a tally for each value, and the chart calls
 * updateMarker back to place and colour the marker line. Every visibility and bias change is made
 * on one ConstraintSet, cloned lazily from the root layout, and then applied to that layout.
 */
package com.syrino.android.views.component.content.feed

import android.graphics.LinearGradient
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getDp
import com.syrino.android.extensions.toggleShowGone
import com.syrino.android.extensions.toggleShowInvisible
import com.syrino.android.models.component.content.feed.PollHotColdModel
import com.syrino.android.models.data.User
import com.syrino.android.models.json.data.ChoiceData
import com.syrino.android.presenters.callbacks.MNBiConsumer
import com.syrino.android.presenters.time.TimeKeeper
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.ui.AsyncCircularImageView
import com.syrino.android.views.ui.ChartView
import com.syrino.android.views.ui.CustomTextView
import com.syrino.android.views.utils.ViewHelper
import kotlin.math.roundToInt

class PollHotColdComponent(
    model: PollHotColdModel
) : BaseComponent<PollHotColdComponent, PollHotColdModel>(model) {
    companion object {
        /**
         * These seven colours pair one to one with gradientStops by index, so the two arrays must
         * keep the same length.
         */
        private val gradientColors = intArrayOf(
            getColor(R.color.hotcold_color_1),
            getColor(R.color.hotcold_color_2),
            getColor(R.color.hotcold_color_3),
            getColor(R.color.hotcold_color_4),
            getColor(R.color.hotcold_color_5),
            getColor(R.color.hotcold_color_6),
            getColor(R.color.hotcold_color_7)
        )

        /**
         * Fractions of the bar's width, rising from 0 to 1. The middle stop 0.5 holds the fourth
         * colour.
         */
        private val gradientStops = floatArrayOf(0.0f, 0.25f, 0.45f, 0.5f, 0.55f, 0.75f, 1.0f)

        /**
         * A vote takes one of ten whole values, 0 to MAXIMUM_VALUE (9).
         */
        const val DISCRETE_POINT_COUNT = 10
        const val MAXIMUM_VALUE = DISCRETE_POINT_COUNT - 1

        @JvmStatic
        fun getHotColdGradient(width: Int) = LinearGradient(
            0f, 0f, width.toFloat(), 0f,
            gradientColors, gradientStops, Shader.TileMode.REPEAT
        )

        @JvmStatic
        fun getColorFromGradient(vote: Float): Int {
            val position = vote.coerceIn(0f, MAXIMUM_VALUE.toFloat()) / MAXIMUM_VALUE
            for (i in 1 until gradientStops.size) {
                if (position <= gradientStops[i]) {
                    val localPosition = (position - gradientStops[i - 1]) / (gradientStops[i] - gradientStops[i - 1])
                    return ViewHelper.blendColors(gradientColors[i - 1], gradientColors[i], localPosition)
                }
            }
            // Reached only when no stop matches, as with a NaN vote, because coerceIn passes NaN
            // through.
            return getColor(R.color.placeholder)
        }
    }

    /**
     * Lazy because the clone needs rootView, which is not available when the component is
     * constructed.
     */
    private val constraintSetLazy = lazy(RootConstraintSetLoader())
    private val constraintSet: ConstraintSet by constraintSetLazy

    override fun getLayoutResource() = R.layout.component_poll_hot_cold

    override fun onRenderLayout() {}

    private var voteListener: MNBiConsumer<PollHotColdComponent, ChoiceData>? = null
    /**
     * Set on each ACTION_DOWN: the bar's rectangle with 20dp of extra height above and below.
     * touchLeftBounds records whether the drag went outside it.
     */
    private var touchBounds = Rect()
    private var touchLeftBounds = false

    // Time of the last touch down; a release within 300 ms of it casts no vote
    private var lastTouchDownTime = 0L

    override fun onInitializeLayout(view: View) {
        // The balloon starts tinted with the fourth colour, the one at the middle of the gradient.
        rootView.findViewById<ImageView>(R.id.balloon_imageview).apply {
            elevation = ViewHelper.HIGH_ELEVATION
            setColorFilter(getColor(R.color.hotcold_color_4))
        }
    }

    override fun onPopulateView() {
        rootView.findViewById<CustomTextView>(R.id.negative_textview).apply {
            this.setTextColor(model.foregroundColor)
        }

        rootView.findViewById<CustomTextView>(R.id.positive_textview).apply {
            this.setTextColor(model.foregroundColor)
        }

        if (model.shouldShowDetail()) {
            setDetailVisible(true)

            val balloon = rootView.findViewById<ImageView>(R.id.balloon_imageview)
            balloon.toggleShowGone(false, constraintSet)

            val data = model.choicesList

            // Each point has the choice's value as x and its tally as y.
            val detailData = ArrayList<Point>(data.size)
            for (choiceData in data) {
                detailData.add(Point(choiceData.value, choiceData.tally))
            }

            rootView.findViewById<ChartView>(R.id.chart_view).apply {
                initialize(detailData, model.userChoiceValue, model.maxValue)
                // From here on, the chart reports the marker's colour and index to updateMarker.
                setMarkerRenderEventListener(::updateMarker)
            }

            rootView.findViewById<AsyncCircularImageView>(R.id.marker_avatar).apply {
                load(User.current().avatarUrl)
            }
        } else {
            setDetailVisible(false)

            val balloon = rootView.findViewById<ImageView>(R.id.balloon_imageview)
            balloon.toggleShowGone(true, constraintSet)

            rootView.findViewById<ChartView>(R.id.chart_view).apply {
                // Removes the callback, so a hidden chart no longer moves the marker.
                setMarkerRenderEventListener(null)
            }

            val noVoteView = rootView.findViewById<View>(R.id.no_vote_view)
            // The shader factory rebuilds the gradient whenever the drawable is resized, so the
            // colours always span the view's real width.
            val paintDrawable = PaintDrawable().apply {
                setShape(RectShape())
                shaderFactory = object : ShapeDrawable.ShaderFactory() {
                    override fun resize(width: Int, height: Int): Shader = getHotColdGradient(width)
                }
            }
            noVoteView.background = paintDrawable

            noVoteView.setOnTouchListener { view, motionEvent ->
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Stops the scrolling parent from taking over the drag while the finger
                        // moves along the bar.
                        model.cardModel.context.enableScrollParentInterceptTouchEvent(false)
                        moveBalloon(motionEvent.x)
                        touchLeftBounds = false
                        val margin = getDp(R.dimen.pixel_20dp)
                        touchBounds = Rect(noVoteView.left, noVoteView.top - margin, noVoteView.right, noVoteView.bottom + margin)
                        lastTouchDownTime = TimeKeeper.getInstance().serverTimeMillis
                    }
                    MotionEvent.ACTION_MOVE -> {
                        moveBalloon(motionEvent.x)
                        // Only the vertical position is tested, because x is fixed at the bar's
                        // left edge. Sliding sideways past the ends therefore never counts as
                        // leaving.
                        if (!touchBounds.contains(noVoteView.left, noVoteView.top + motionEvent.y.toInt())) {
                            touchLeftBounds = true
                            rootView.findViewById<ImageView>(R.id.balloon_imageview).toggleShowInvisible(false, constraintSet)
                            constraintSet.applyTo(rootConstraintLayout)
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        model.cardModel.context.enableScrollParentInterceptTouchEvent(true)
                        rootView.findViewById<ImageView>(R.id.balloon_imageview).toggleShowInvisible(false, constraintSet)
                        constraintSet.applyTo(rootConstraintLayout)
                        if (TimeKeeper.getInstance().serverTimeMillis - lastTouchDownTime <= 300L) {
                            return@setOnTouchListener true
                        }
                        // Once a drag has left the bounds, it casts no vote, even if it comes back
                        // before release.
                        if (touchLeftBounds) {
                            return@setOnTouchListener true
                        }
                        // On a bar 900 wide, x = 500 gives 0.556 * 9 = 5.0, a vote of 5. x is
                        // clamped to the bar, as in moveBalloon.
                        val position = (motionEvent.x / noVoteView.measuredWidth).coerceIn(0f, 1f)
                        val scaledVote = (position * MAXIMUM_VALUE).roundToInt()
                        val choiceData = ChoiceData()
                        // No id is set; only value carries the vote.
                        choiceData.id = null
                        choiceData.value = scaledVote
                        voteListener?.accept(this, choiceData)
                        return@setOnTouchListener true
                    }
                    // A cancelled gesture restores the parent's scrolling and hides the balloon,
                    // with no vote.
                    MotionEvent.ACTION_CANCEL -> {
                        model.cardModel.context.enableScrollParentInterceptTouchEvent(true)
                        rootView.findViewById<ImageView>(R.id.balloon_imageview).toggleShowInvisible(false, constraintSet)
                        constraintSet.applyTo(rootConstraintLayout)
                    }
                    else -> return@setOnTouchListener false
                }
                // Down, move and cancel events are consumed, so the touch stream keeps reaching
                // this listener.
                return@setOnTouchListener true
            }
        }
    }

    /**
     * The chart calls this with the marker's colour and index. A bias of (index + 0.5) / 10
     * centres the line in its slot, so index 3 gives 0.35.
     */
    private fun updateMarker(markerColor: Int, markerIndex: Int) {
        rootConstraintLayout.findViewById<View>(R.id.marker_line).apply {
            setBackgroundColor(markerColor)
        }
        constraintSet.setHorizontalBias(com.syrino.kwikbrain.R.id.marker_line, (markerIndex + 0.5f) / DISCRETE_POINT_COUNT)
        constraintSet.applyTo(rootConstraintLayout)
    }

    fun setOnVoteListener(voteListener: MNBiConsumer<PollHotColdComponent, ChoiceData>): PollHotColdComponent {
        this.voteListener = voteListener
        return this
    }

    /**
     * Serves as the initializer for the lazy ConstraintSet. The clone copies the root's
     * constraints at the time of first use.
     */
    private inner class RootConstraintSetLoader : Function0<ConstraintSet> {
        override fun invoke() = createConstraintSet()
        fun createConstraintSet(): ConstraintSet {
            return ConstraintSet().apply {
                clone(rootView as ConstraintLayout)
            }
        }
    }

    /**
     * The root layout must be a ConstraintLayout, or this cast throws.
     */
    private val rootConstraintLayout: ConstraintLayout
        get() = rootView as ConstraintLayout

    /**
     * The chart, marker line and avatar are shown together, and the no-vote bar is shown only when
     * they are hidden. The set is applied once, after all four changes.
     */
    private fun setDetailVisible(visible: Boolean) {
        val constraintLayout = rootConstraintLayout

        constraintLayout.findViewById<ChartView>(R.id.chart_view).apply {
            toggleShowGone(visible, constraintSet)
        }

        constraintLayout.findViewById<View>(R.id.marker_line).apply {
            toggleShowGone(visible, constraintSet)
        }

        constraintLayout.findViewById<AsyncCircularImageView>(R.id.marker_avatar).apply {
            toggleShowGone(visible, constraintSet)
        }

        constraintLayout.findViewById<View>(R.id.no_vote_view).apply {
            toggleShowGone(!visible, constraintSet)
        }

        constraintSet.applyTo(constraintLayout)
    }

    /**
     * Moves and tints the balloon to follow the finger. For example, x = 450 on a bar 900 wide
     * gives position 0.5 and vote 4.5, which is the fourth colour, and a bias of 0.5 centres
     * balloon_position_view. An x outside the bar is clamped to 0 or 1.
     */
    private fun moveBalloon(x: Float) {
        val position = (x / rootView.findViewById<View>(R.id.no_vote_view).width).coerceIn(0f, 1f)
        val totalSteps = MAXIMUM_VALUE
        val scaledVote = position * totalSteps

        rootView.findViewById<ImageView>(R.id.balloon_imageview).apply {
            toggleShowGone(true, constraintSet)
            setColorFilter(getColorFromGradient(scaledVote))
        }

        constraintSet.setHorizontalBias(R.id.balloon_position_view, position)
        constraintSet.applyTo(rootConstraintLayout)
    }
}
