/*
 * Shows short-lived toast overlays with optional click and link handlers. Every public entry point
 * ends in showCustom: resource-id overloads resolve their text through getStringTemplate, and
 * style overloads turn a style key into text and background colors through ToastStyle. showCustom
 * drops blank text, then switches to the UI thread to build a ToastModel and show it in a
 * ComponentOverlay for the given duration. Click and link handlers are attached to the model and
 * run through MNCallback.safeInvoke.
 */
package com.syrino.android.models.utils

import androidx.annotation.StringRes
import com.syrino.android.extensions.getStringTemplate
import com.syrino.android.models.component.generic.ToastModel
import com.syrino.android.models.configs.Config
import com.syrino.android.models.constants.ToastStyle
import com.syrino.android.presenters.AppConfig
import com.syrino.android.presenters.callbacks.MNAction
import com.syrino.android.presenters.callbacks.MNCallback
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.network.CommandError
import com.syrino.android.presenters.time.Duration
import com.syrino.android.presenters.utils.AppUtil
import com.syrino.android.views.component.generic.ToastComponent
import com.syrino.android.views.overlays.ComponentOverlay

class ToastUtil {
    companion object {
        private fun doNothing() {
        }

        /**
         * Shared no-op default for onClicked. A toast shown without an action reacts to a click by
         * doing nothing.
         */
        private val emptyAction = MNAction(::doNothing)


        @JvmStatic
        fun showDebug(text: String) {
            // When Config.isDebug is false, the call returns without resolving colors or touching
            // the UI thread.
            if (Config.isDebug) {
                showStyle(text, "debug")
            }
        }

        @JvmStatic
        fun showDebug(@StringRes textId: Int) {
            showDebug(getStringTemplate(textId))
        }

        @JvmStatic
        fun showDefault(text: String) {
            // Uses the same "neutral" style as showNeutral, so both methods show identical toasts.
            showStyle(text, "neutral")
        }

        @JvmStatic
        fun showDefault(@StringRes textId: Int) {
            showDefault(getStringTemplate(textId))
        }

        @JvmStatic
        fun showNeutral(text: String) {
            showStyle(text, "neutral")
        }

        @JvmStatic
        fun showNeutral(@StringRes textId: Int) {
            showNeutral(getStringTemplate(textId))
        }

        @JvmStatic
        fun showSuccess(text: String) {
            showStyle(text, "success")
        }

        @JvmStatic
        fun showSuccess(@StringRes textId: Int) {
            showSuccess(getStringTemplate(textId))
        }

        @JvmStatic
        fun showWarning(text: String) {
            showStyle(text, "warning")
        }

        @JvmStatic
        fun showWarning(@StringRes textId: Int) {
            showWarning(getStringTemplate(textId))
        }

        @JvmStatic
        fun showError(text: String) {
            showStyle(text, "error")
        }

        @JvmStatic
        fun showError(@StringRes textId: Int) {
            showError(getStringTemplate(textId))
        }

        @JvmStatic
        fun showError(error: CommandError) {
            // A null message becomes an empty string, which showCustom rejects, so such an error
            // shows no toast.
            showError(error.message.orEmpty())
        }

        // By default a link click behaves like a click on the toast itself
        @JvmOverloads
        @JvmStatic
        fun showStyle(
            text: String,
            style: String,
            onClicked: MNAction = emptyAction,
            onLinkClicked: MNConsumer<String> = MNConsumer { MNCallback.safeInvoke(onClicked) },
            duration: Long = Duration.secondsToMilliseconds(AppConfig.getLinkToastTimeoutSeconds())
        ) {
            // The style key is resolved once, here, into concrete colors. Any string is passed on
            // unchanged to ToastStyle.
            showCustom(
                text,
                ToastStyle.getTextColor(style),
                ToastStyle.getBackgroundColor(style),
                onClicked,
                onLinkClicked,
                duration
            )
        }

        // By default a link click behaves like a click on the toast itself
        @JvmOverloads
        @JvmStatic
        fun showCustom(
            text: String,
            textColor: Int,
            bgColor: Int,
            onClicked: MNAction = emptyAction,
            onLinkClicked: MNConsumer<String> = MNConsumer { MNCallback.safeInvoke(onClicked) },
            duration: Long = Duration.secondsToMilliseconds(AppConfig.getLinkToastTimeoutSeconds())
        ) {
            // Blank text, such as "" or "   ", returns before any UI-thread work. No overlay is
            // created and no handler is attached.
            if (text.isEmpty() || text.isBlank()) {
                return
            }
            // Model and overlay construction happen inside this UI-thread block, so this method
            // can be called from any thread.
            AppUtil.runOnUiThread {
                showToastOverlay(duration, text, textColor, bgColor, onClicked, onLinkClicked)
            }
        }

        private fun showToastOverlay(
            duration: Long,
            text: String,
            textColor: Int,
            bgColor: Int,
            onClicked: MNAction,
            onLinkClicked: MNConsumer<String>
        ) {
            val model = ToastModel()
            model.text = text
            model.textColor = textColor
            model.backgroundColor = bgColor
            // The model passes itself to the handler, but only the caller's action decides what
            // the click does.
            model.setOnClickHandler { toast -> invokeOnToastClick(toast, onClicked) }
            // If the caller gives no onLinkClicked, the default consumer ignores the link and runs
            // onClicked, so a link click acts like a click on the toast.
            model.setOnLinkClicked { toast, link -> invokeOnToastLinkClick(toast, link, onLinkClicked) }
            // The overlay gets the same duration value that showStyle or showCustom received.
            ComponentOverlay(ToastComponent(model))
                .show(duration)
        }

        private fun invokeOnToastClick(toast: ToastModel, onClicked: MNAction) {
            MNCallback.safeInvoke(onClicked)
        }

        private fun invokeOnToastLinkClick(toast: ToastModel, link: String, onLinkClicked: MNConsumer<String>) {
            // The clicked link string is forwarded unchanged to the caller's consumer.
            MNCallback.safeInvoke(onLinkClicked, link)
        }
    }
}
