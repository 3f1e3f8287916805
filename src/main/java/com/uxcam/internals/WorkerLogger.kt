package com.uxcam.internals

import android.util.Log

/** Debug log of the library's workers, under one tag. */
class WorkerLogger private constructor(private val tag: String) {
    fun debug(message: String) {
        Log.d(tag, message)
    }

    companion object {
        fun forTag(tag: String) = WorkerLogger(tag)
    }
}
