/*
 * Holds the bitmap width, height, config and buffer flag that acquireResources reads when taking a
 * bitmap from the pool.
 */
package com.uxcam.screenshot.capture

import android.graphics.Bitmap

/**
 * Resource requirements specification for capture operations.
 */
data class ResourceRequirements(
    val width: Int,
    val height: Int,
    val config: Bitmap.Config = Bitmap.Config.ARGB_8888,
    val needsTemporaryBuffers: Boolean = false
) {
    companion object {
        /**
         * Yields 1080 by 1920 ARGB_8888 with no temporary buffers.
         */
        fun default() = ResourceRequirements(
            width = 1080,
            height = 1920,
            config = Bitmap.Config.ARGB_8888
        )
    }
}
