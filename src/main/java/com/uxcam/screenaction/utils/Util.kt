package com.uxcam.screenaction.utils

import android.content.Context
import com.uxcam.internals.ActivityTracker

object Util {
    /** The current (last resumed) activity, or null. */
    @JvmStatic
    fun getCurrentContext(): Context? = ActivityTracker.getInstance().currentActivity
}
