/*
 * Receivers are kept as name and receiver pairs in one shared list, never registered with the
 * system, so delivery is a direct onReceive call. A broadcast reaches whichever receivers match
 * its name when the posted delivery runs, not when it was sent.
 */
package com.syrino.android.presenters.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.syrino.android.contexts.MBApplication
import com.syrino.android.presenters.callbacks.MNConsumer

/**
 * Broadcasts inside the app only: receivers registered here get each broadcast of their name on the
 * main thread, with the sent Bundle.
 */
object BroadcastUtil
{
    private val receivers = mutableListOf<Pair<String, BroadcastReceiver>>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun registerLocalReceiver(handler: Fragment, name: String, onReceive: MNConsumer<Bundle>): BroadcastReceiver
    {
        val receiver = object : BroadcastReceiver()
        {
            override fun onReceive(context: Context, intent: Intent)
            {
                onReceive.accept(intent.extras ?: Bundle())
            }
        }
        // Each registration adds its own pair, so registering twice under one name runs the
        // callback twice per broadcast.
        synchronized(receivers) { receivers.add(name to receiver) }
        return receiver
    }

    @JvmStatic
    fun unregisterLocalReceiver(handler: Fragment, receiver: BroadcastReceiver?)
    {
        // Matches by identity, so a null or unknown receiver removes nothing.
        synchronized(receivers) { receivers.removeAll { it.second === receiver } }
    }

    @JvmStatic
    fun sendLocalBroadcast(name: String, data: Bundle)
    {
        val intent = Intent(name).putExtras(data)
        mainHandler.post {
            // Copying the matches under the lock lets a receiver unregister during delivery
            // without disturbing this loop.
            val targets = synchronized(receivers) { receivers.filter { it.first == name } }
            targets.forEach { it.second.onReceive(MBApplication.getContext(), intent) }
        }
    }
}
