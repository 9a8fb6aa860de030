/*
 * Holds debug-only helpers: a draggable on-screen text overlay for messages, and ways to read
 * logcat, logs stored in the database, and stack traces. initDebugView must run first. Until it
 * finds the view, and whenever Config.isDebug is false, the toggle and text methods return without
 * doing anything. The overlay reference and the last touch position live in this singleton and are
 * shared by all callers.
 */
package com.syrino.android.models.utils

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syrino.android.R
import com.syrino.android.extensions.visible
import com.syrino.android.models.configs.Config
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.storage.DBPresenter
import com.syrino.android.views.ui.CustomTextView
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.math.roundToInt
import timber.log.Timber

object DebugHelper {

    /**
     * Set only by initDebugView and stays null until then, which keeps isDebugViewAvailable false.
     */
    private var debugView: CustomTextView? = null
    /**
     * Raw screen position of the previous touch event, used to work out how far the finger moved
     * on each ACTION_MOVE.
     */
    private var lastTouchX: Float = 0f
    private var lastTouchY: Float = 0f

    private val isDebugViewAvailable: Boolean
        get() = Config.isDebug && debugView != null

    @JvmStatic
    fun initDebugView(container: FrameLayout){
        if (!Config.isDebug) return

        // The container must hold a CustomTextView with the id debug_view.
        debugView = container.findViewById<View>(R.id.debug_view) as CustomTextView
        debugView?.apply {
            setOnTouchListener { v, event -> onDebugViewTouch(this, v, event) }
        }
    }

    /**
     * Drags the overlay by shifting its margins by the finger's movement, clamped to the screen.
     * For example, with leftMargin 100 and rawX going from 300 to 340, leftMargin becomes 140,
     * capped at screenWidth minus the view width. It always returns true, which consumes the
     * touch.
     */
    private fun onDebugViewTouch(debugView: CustomTextView, view: View, motionEvent: MotionEvent): Boolean {
        when(motionEvent.action){
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = motionEvent.rawX
                lastTouchY = motionEvent.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                val layoutParams = debugView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.leftMargin = (layoutParams.leftMargin + motionEvent.rawX - lastTouchX)
                        .roundToInt()
                        .coerceIn(0, Config.screenWidth - view.width)
                layoutParams.topMargin = (layoutParams.topMargin + motionEvent.rawY - lastTouchY)
                        .roundToInt()
                        .coerceIn(0, Config.screenHeight - view.height)
                // The touch position becomes the baseline for the next ACTION_MOVE delta.
                lastTouchX = motionEvent.rawX
                lastTouchY = motionEvent.rawY
            }
        }

        return true
    }

    @JvmStatic
    fun toggleDebugView(visible: Boolean) {
        if (!isDebugViewAvailable) return
        debugView?.visible(visible)
    }

    @JvmStatic
    @JvmOverloads
    fun setDebugText(text: String, appendNewLine: Boolean = true) {
        if (!isDebugViewAvailable) return
        // Replaces the whole overlay text and makes the overlay visible.
        toggleDebugView(true)
        debugView?.apply { setText("$text${if(appendNewLine) "\n" else ""}") }
    }

    @JvmStatic
    @JvmOverloads
    fun addDebugText(text: String, appendNewLine: Boolean = true) {
        if (!isDebugViewAvailable) return
        toggleDebugView(true)

        // Appends to the text already shown, so setDebugText("A") followed by addDebugText("B")
        // shows "A\nB\n".
        val debugText = StringBuilder(debugView!!.text)
        debugText.append(text)
        debugText.append(if(appendNewLine) "\n" else "")
        debugView?.apply { setText(debugText.toString()) }
    }

    @JvmStatic
    val logs: String
        get() = runCatching {
            val log = StringBuilder()
            val process = Runtime.getRuntime().exec("logcat -d")
            val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))

            var line: String? = ""

            // The lambda assigns the next line and returns it, so the loop stops when readLine
            // returns null at the end of the stream.
            while ({ line = bufferedReader.readLine(); line }() != null) {
                log.append(line)
                log.append("\n")
            }
            bufferedReader.close()
            process.destroy()
            log.toString()
        }.getOrDefault("")

    @JvmStatic
    fun logsFromDB(onSuccess: MNConsumer<String>) {
        val log = StringBuilder()

        // The text is handed to onSuccess from inside DBPresenter's callback, one message per
        // line, and is not returned.
        DBPresenter.getLogs { logs ->
            logs.forEach { log.append(it.message).append("\n") }
            onSuccess.accept(log.toString())
        }
    }

    @JvmStatic
    val stackTrace: String
        get() = Thread.currentThread().stackTrace.contentToString()

    @JvmStatic
    @JvmOverloads
    fun getShortStackTrace(lines: Int = 5): String = Thread.currentThread()
        .stackTrace
        .drop(3)
        .take(lines)
        .joinToString(separator = "\n")

    @JvmStatic
    @JvmOverloads
    fun dumpShortStackTrace(lines: Int = 5) = Timber.d(getShortStackTrace(lines))

}
