package com.uxcam.internals

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Tracks the session's start time and, weakly, the current (last resumed) activity.
 */
class ActivityTracker private constructor() {
    /** Milliseconds since the epoch; 0 until the first activity sets it. */
    @Volatile
    var startTime = 0L

    @Volatile
    private var current: WeakReference<Activity>? = null

    val currentActivity: Activity?
        get() = current?.get()

    fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    companion object {
        private val instance = ActivityTracker()

        fun getInstance(): ActivityTracker = instance
    }
}
