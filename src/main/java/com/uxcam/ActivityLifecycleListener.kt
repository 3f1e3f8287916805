/*
 * Forwards activity lifecycle events: each created activity requests core module initialization,
 * and the shared ActivityTracker gets a start time and resume notifications; all other events are
 * no-ops.
 */
package com.uxcam

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.uxcam.internals.ActivityTracker

class ActivityLifecycleListener(
    @JvmField val contentProvider: UXCamContentProvider,
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) {
        // Runs before the start-time check, so initialization is requested for every created
        // activity, not only the first.
        contentProvider.initializeCoreModuleOnFirstActivity()
        ActivityTracker.getInstance().run {
            // Zero means no start time yet, so the first created or started activity sets it and
            // later callbacks keep it.
            if (startTime == 0L) {
                startTime = System.currentTimeMillis()
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        ActivityTracker.getInstance().onActivityResumed(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        ActivityTracker.getInstance().run {
            if (startTime == 0L) {
                startTime = System.currentTimeMillis()
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle,
    ) = Unit

    override fun onActivityStopped(activity: Activity) = Unit
}
