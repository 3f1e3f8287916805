package com.uxcam.internals

import android.util.Log

enum class LogCategory {
    SCREEN_RECORDING,
}

/** The library's log, tagged by category. */
object SdkLog {
    @JvmStatic
    fun d(message: String, category: LogCategory) {
        Log.d("UXCam/${category.name}", message)
    }
}
