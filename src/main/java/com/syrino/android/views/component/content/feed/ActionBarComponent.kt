/*
 * Shows a post card's action bar (cheer, comment and more buttons) and sends their clicks to the
 * post card's context or to ContentProcessor. onRenderLayout sets the button colors from the card,
 * and onPopulateView sets counts and icons from the model. onPopulateView runs again after each
 * cheer request is sent and again when its result arrives. The cheerInProgress flag ignores new
 * cheer taps until the current request's success or failure callback clears it.
 */
package com.syrino.android.views.component.content.feed

import android.view.View
import com.syrino.android.R
import com.syrino.android.extensions.ColorPainter
import com.syrino.android.extensions.visible
import com.syrino.android.models.component.content.feed.ActionBarModel
import com.syrino.android.presenters.ContentProcessor
import com.syrino.android.presenters.network.Analytics
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.views.component.BaseComponent
import com.syrino.android.views.navigation.FragmentNavigator
import com.syrino.android.views.ui.IconView
import com.syrino.android.views.ui.IconWithTextView
import timber.log.Timber

class ActionBarComponent(model: ActionBarModel)
    : BaseComponent<ActionBarComponent, ActionBarModel>(model)
{
    /**
     * Set when a cheer or uncheer request is sent and cleared by either of its callbacks; while
     * true, cheer taps are ignored.
     */
    private var cheerInProgress = false

    override fun onInitializeLayout(view: View) {
        view.findViewById<IconWithTextView>(R.id.cheer_button).setOnClickListener { v -> onCheerClicked(v) }
    }

    private fun onCheerClicked(view: View) {
        if (cheerInProgress) return

        cheerInProgress = true
        // The model's current state picks the direction: a post already cheered is uncheered, any
        // other is cheered, and each path logs its own analytics label.
        if (model.hasCheered()) {
            Analytics.sendGAEvent(
                "user_gesture_interaction",
                "button_pressed",
                "post_uncheer"
            )
            ContentProcessor.unCheerPost(
                FragmentNavigator.getCurrentFragment(),
                model.postCardModel.card,
                this::onUncheerSucceeded,
                this::onUncheerFailed
            )
            // Repaints from the model right after sending, without waiting for the callback, which
            // repaints again.
            onPopulateView()
        }
        else {
            Analytics.sendGAEvent(
                "user_gesture_interaction",
                "button_pressed",
                "post_cheer"
            )
            ContentProcessor.cheerPost(
                FragmentNavigator.getCurrentFragment(),
                model.postCardModel.card,
                this::onCheerSucceeded,
                this::onCheerFailed
            )
            onPopulateView()
        }
    }

    private fun onCheerSucceeded() {
        resetCheerState()
    }

    private fun onCheerFailed(commandError: CommandError) {
        reportCommandError(commandError)
    }

    private fun onUncheerSucceeded() {
        resetCheerState()
    }

    private fun onUncheerFailed(commandError: CommandError) {
        reportCommandError(commandError)
    }

    override fun onRenderLayout() {
        rootView.findViewById<IconView>(R.id.more_button).setOnClickListener { v -> onMoreClicked(v) }
        rootView.findViewById<IconWithTextView>(R.id.comment_button).setOnClickListener { v -> onCommentClicked(v) }

        // One shared color tints the more icon and both buttons' text, while each icon color
        // depends on whether the user has commented or cheered.
        val nonFillableItemsColor = model.postCardModel.card.nonFillableItemsColor
        ColorPainter.paintColor(
            rootView.findViewById<IconView>(R.id.more_button),
            nonFillableItemsColor
        )

        rootView.findViewById<IconWithTextView>(R.id.comment_button).apply {
            setOverrideTextColor(nonFillableItemsColor)
            setIconColor(model.postCardModel.card.getFillableItemsColor(model.hasCommented()))
        }

        rootView.findViewById<IconWithTextView>(R.id.cheer_button).apply {
            setOverrideTextColor(nonFillableItemsColor)
            setIconColor(model.postCardModel.card.getFillableItemsColor(model.hasCheered()))
        }
    }

    private fun onMoreClicked(view: View) {
        model.postCardModel.context.onMoreButtonClicked(model.postCardModel)
    }

    private fun onCommentClicked(view: View) {
        model.postCardModel.context.onCommentButtonClicked(model.postCardModel)
    }

    override fun onPopulateView() {
        rootView.findViewById<IconWithTextView>(R.id.comment_button).apply {
            setCount(model.commentCount)
            setIcon(if (model.hasCommented()) R.drawable.comment_fill_24 else R.drawable.comment_24)
        }

        rootView.findViewById<IconWithTextView>(R.id.cheer_button).apply {
            // Event posts hide the cheer button and skip its count and icon; for other posts it is
            // made visible again before they are set.
            if (model.postCardModel.card.isAnyPostType("event")) {
                visible(false)
                return@apply
            }

            visible()
            setCount(model.cheerCount)
            setIcon(if (model.hasCheered()) R.drawable.cheer_fill_24 else R.drawable.cheer_24)
        }
    }

    /**
     * Both success callbacks end here; the flag is cleared only after the view has been repainted.
     */
    private fun resetCheerState() {
        onPopulateView()
        cheerInProgress = false
    }

    /**
     * A failure is only logged at debug level; the view is then repainted and the flag cleared, as
     * on success, so the next tap is accepted.
     */
    private fun reportCommandError(commandError: CommandError) {
        Timber.d(commandError.message)
        onPopulateView()
        cheerInProgress = false
    }

    override fun getLayoutResource(): Int {
        return R.layout.component_action_bar
    }
}
