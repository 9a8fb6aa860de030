/*
 * Runs once when the process starts and keeps process-wide state in its companion: the
 * Application, the current MainActivity, and whether that activity is in front. onCreate stores
 * the instance before anything else, so getContext works in all later code, App.initialize
 * included. It then registers for activity lifecycle callbacks, which fill the other two fields.
 */
package com.syrino.android.contexts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.syrino.android.presenters.App
import com.syrino.android.presenters.storage.DBPresenter
import timber.log.Timber

/**
 * The app's start: plants the log, initializes the app (App.initialize) and keeps the
 * application context and the main activity for the code that reaches them statically.
 */
class MBApplication : Application(), Application.ActivityLifecycleCallbacks
{
    override fun onCreate()
    {
        super.onCreate()
        instance = this
        // Timber trees are planted only while none are planted, so they are never added twice.
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree(), DBPresenter.tree)
        registerActivityLifecycleCallbacks(this)
        App.initialize()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)
    {
        if (activity is MainActivity) mainActivity = activity
    }

    override fun onActivityResumed(activity: Activity)
    {
        if (activity is MainActivity) resumed = true
    }

    override fun onActivityPaused(activity: Activity)
    {
        if (activity is MainActivity) resumed = false
    }

    override fun onActivityDestroyed(activity: Activity)
    {
        // Compared by identity: if a new MainActivity is created before the old one is destroyed,
        // the old one's destroy leaves the new one held.
        if (activity === mainActivity) mainActivity = null
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object
    {
        private lateinit var instance: MBApplication
        private var mainActivity: MainActivity? = null
        // Tracks only MainActivity: true between its onResume and onPause.
        private var resumed = false

        @JvmStatic
        fun getContext(): Context = instance

        @JvmStatic
        fun getMainActivity(): MainActivity = mainActivity!!

        @JvmStatic
        fun isResumed(): Boolean = resumed
    }
}
