package com.uxcam.screenshot.capture.di

import android.content.Context
import android.graphics.Bitmap
import com.uxcam.screenshot.capture.CapturePipelineSelector
import com.uxcam.screenshot.capture.FrameCaptureAdapter
import com.uxcam.screenshot.capture.FrameCaptureDeviceCapabilities
import com.uxcam.screenshot.capture.FrameCaptureOrchestrator
import com.uxcam.screenshot.capture.FrameCaptureTelemetry
import com.uxcam.screenshot.capture.OcclusionProcessorFactory
import com.uxcam.screenshot.capture.ResourcePoolManager
import com.uxcam.screenshot.capture.pipelines.LegacyDrawCapturePipeline
import com.uxcam.screenshot.capture.pipelines.PixelCopyCapturePipeline
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.occlusion.OcclusionDecisionRepository
import com.uxcam.screenshot.viewocclusion.WebViewOcclusionScanner
import java.util.Collections
import java.util.IdentityHashMap

/**
 * The library's capture module: builds the orchestrator and its adapter, owns the capture bitmap
 * pool, and remembers which bitmaps handed to callers came from it, so that those, and no others,
 * go back to it.
 */
class FrameCaptureModule private constructor() {
    val telemetry = FrameCaptureTelemetry()
    private val pooledBitmaps = Collections.newSetFromMap(IdentityHashMap<Bitmap, Boolean>())

    @Volatile
    private var applicationContext: Context? = null

    /** Registered for memory pressure on the application context that the core module's start gives. */
    val resourcePoolManager by lazy { ResourcePoolManager(MAX_POOL_BYTES, telemetry, applicationContext) }

    val orchestrator by lazy {
        val screenshotModule = ScreenshotModule.getInstance()
        FrameCaptureOrchestrator(
            FrameCaptureDeviceCapabilities(),
            CapturePipelineSelector(FrameCaptureDeviceCapabilities(), PixelCopyCapturePipeline(telemetry), LegacyDrawCapturePipeline(telemetry)),
            resourcePoolManager,
            telemetry,
            occlusionProcessor = OcclusionProcessorFactory.create(telemetry),
            sensitiveViewScanner = screenshotModule.sensitiveViewScanner,
            sensitiveViewRegistry = screenshotModule.sensitiveViewRegistry,
            occlusionDecisionRepository = OcclusionDecisionRepository(),
            webViewOcclusionScanner = WebViewOcclusionScanner(),
        )
    }

    internal val adapter by lazy { FrameCaptureAdapter(orchestrator) }

    /** Called by the core module's start, with the application context. */
    fun initialize(context: Context) {
        applicationContext = context.applicationContext
        resourcePoolManager
    }

    @Synchronized
    fun markBitmapAsPooled(bitmap: Bitmap) {
        pooledBitmaps.add(bitmap)
    }

    /** Returns a captured frame's bitmap to the pool when it came from there. */
    fun returnBitmapToPool(bitmap: Bitmap) {
        val pooled = synchronized(this) { pooledBitmaps.remove(bitmap) }
        if (pooled) resourcePoolManager.returnBitmapToPool(bitmap)
    }

    companion object {
        private const val MAX_POOL_BYTES = 32L * 1024 * 1024
        private val module by lazy { FrameCaptureModule() }

        @JvmStatic
        fun getInstance(): FrameCaptureModule = module
    }
}
