/*
 * Keeps a weak reference to the last resumed activity, so callers can get it and its class name
 * without keeping it alive; A() sets a shown flag. Nothing is tracked until register runs, which
 * SdkInstance does on creation.
 */
package com.moengage.inapp.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Tracks the resumed activity through lifecycle callbacks registered on the application.
 */
object d_2 : Application.ActivityLifecycleCallbacks {
    private var application: Application? = null
    private var currentActivity: WeakReference<Activity>? = null
    var isInAppShown = false
        private set

    @Synchronized
    fun register(context: Context) {
        // A context whose application context is not an Application leaves tracking off.
        val app = context.applicationContext as? Application ?: return
        // Registering the same application again is ignored, so several instances never add
        // duplicate callbacks.
        if (app === application) return
        application?.unregisterActivityLifecycleCallbacks(this)
        app.registerActivityLifecycleCallbacks(this)
        application = app
        currentActivity = null
    }

    fun g(): Activity? = currentActivity?.get()

    fun i(): String? = g()?.javaClass?.name

    // The current screen's name, empty with no activity.
    fun j(): String = i() ?: ""

    fun A(isShown: Boolean) {
        isInAppShown = isShown
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Cleared only when the paused activity is the one held, so a late pause arriving after
        // another activity resumed keeps the newer one.
        if (g() === activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
