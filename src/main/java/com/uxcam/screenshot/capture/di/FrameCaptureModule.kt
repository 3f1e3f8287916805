package com.uxcam.screenshot.capture.di

import android.content.Context
import android.graphics.Bitmap
import com.uxcam.screenshot.capture.FrameCaptureTelemetry
import com.uxcam.screenshot.capture.ResourcePoolManager
import java.util.Collections
import java.util.IdentityHashMap

/**
 * The library's capture module: owns the capture bitmap pool and remembers which bitmaps handed
 * to callers came from it, so that those, and no others, go back to it.
 */
class FrameCaptureModule private constructor() {
    val telemetry = FrameCaptureTelemetry()
    private val pooledBitmaps = Collections.newSetFromMap(IdentityHashMap<Bitmap, Boolean>())

    @Volatile
    internal var resourcePoolManager: ResourcePoolManager? = null
        private set

    /** Called once by the core module's start, with the application context. */
    @Synchronized
    fun initialize(context: Context) {
        if (resourcePoolManager == null) {
            resourcePoolManager = ResourcePoolManager(MAX_POOL_BYTES, telemetry, context.applicationContext)
        }
    }

    @Synchronized
    fun markBitmapAsPooled(bitmap: Bitmap) {
        pooledBitmaps.add(bitmap)
    }

    /** Returns a captured frame's bitmap to the pool when it came from there. */
    fun returnBitmapToPool(bitmap: Bitmap) {
        val pooled = synchronized(this) { pooledBitmaps.remove(bitmap) }
        if (pooled) resourcePoolManager?.returnBitmapToPool(bitmap)
    }

    companion object {
        private const val MAX_POOL_BYTES = 32L * 1024 * 1024
        private val module by lazy { FrameCaptureModule() }

        @JvmStatic
        fun getInstance(): FrameCaptureModule = module
    }
}
