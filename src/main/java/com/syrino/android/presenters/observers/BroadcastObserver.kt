/*
 * Registers a local broadcast receiver for one broadcast name while the owning fragment is resumed
 * and unregisters it on pause. Each received bundle is logged with the fragment tag and then
 * passed to the supplied consumer. Subclasses fix the broadcast name and provide the consumer.
 */
package com.syrino.android.presenters.observers

import android.content.BroadcastReceiver
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.syrino.android.extensions.toDebugString
import com.syrino.android.presenters.callbacks.MNConsumer
import com.syrino.android.presenters.utils.BroadcastUtil
import com.syrino.android.views.fragments.MBFragment
import timber.log.Timber

open class BroadcastObserver(
    private val handler: MBFragment,
    private val broadcastName: String,
    private val onBroadcastReceived: MNConsumer<Bundle>) : LifecycleObserver {

  private var broadcastReceiver: BroadcastReceiver? = null

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  fun startObserving() {
    // Each resume registers a fresh receiver and replaces the field, so the next pause unregisters
    // that same receiver.
    broadcastReceiver = BroadcastUtil.registerLocalReceiver(handler, broadcastName) { args: Bundle ->
      Timber.d("""
                Received event for broadcast '$broadcastName' in ${handler.fragmentTag}: ${args.toDebugString()}
                """.trimIndent())

      onBroadcastReceived.accept(args)
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
  fun stopObserving() {
    // If pause comes before any resume, the field is still null when it is passed here.
    BroadcastUtil.unregisterLocalReceiver(handler, broadcastReceiver)
  }

  fun getDebugString(): String {
    // Produces something like "{<object>: 'tag', 'event:name'}" for logging.
    return "{${this}: '${handler.fragmentTag}', '${broadcastName}'}"
  }
}
