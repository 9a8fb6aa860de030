package com.syrino.android.presenters.storage

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.syrino.android.models.data.LogcatEntry
import com.syrino.android.presenters.callbacks.MNConsumer
import timber.log.Timber

/**
 * The app's log store: a Timber tree (planted at start) keeps the latest entries, which the logs
 * viewer watches and the bug report attaches.
 */
object DBPresenter
{
    private const val MAX_ENTRIES = 1000

    private val entries = ArrayList<LogcatEntry>()
    private val liveLogs = MutableLiveData<List<LogcatEntry>>(emptyList())
    private val mainThread = Handler(Looper.getMainLooper())

    /** The tree that records every log line. */
    @JvmStatic
    val tree: Timber.Tree = object : Timber.Tree()
    {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?)
        {
            add(LogcatEntry(System.currentTimeMillis(), priority, tag ?: "", message))
        }
    }

    @JvmStatic
    fun getLogs(onLoaded: MNConsumer<List<LogcatEntry>>)
    {
        onLoaded.accept(synchronized(entries) { ArrayList(entries) })
    }

    @JvmStatic
    fun getRecentLogs(): List<LogcatEntry> = synchronized(entries) { ArrayList(entries) }

    @JvmStatic
    fun getLiveLogs(): LiveData<List<LogcatEntry>> = liveLogs

    private fun add(entry: LogcatEntry)
    {
        val snapshot = synchronized(entries) {
            entries.add(entry)
            if (entries.size > MAX_ENTRIES) entries.removeAt(0)
            ArrayList(entries)
        }
        mainThread.post { liveLogs.value = snapshot }
    }
}
