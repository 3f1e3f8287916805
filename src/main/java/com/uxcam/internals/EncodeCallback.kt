package com.uxcam.internals

import java.io.File

/** Receives the outcome of a video encoding. */
interface EncodeCallback {
    fun onEncodeComplete(outputFile: File?)

    fun onEncodeError(e: Exception)
}
