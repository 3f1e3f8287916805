/*
 * Chooses between PixelCopy and legacy drawing: the selector checks the device's API level, then
 * the request's window, and returns the matching pipeline. The occlusion bridge passes regions
 * queued in a shared static list to the next capture that runs.
 */
package com.uxcam.screenshot.capture

import android.graphics.Rect
import android.os.Build

/** Captures one frame into the given resources. */
interface FrameCapturePipeline {
    suspend fun executeCapture(request: FrameCaptureRequest, resources: CaptureResources): Result<CapturedFrame>
}

data class OrchestratorConfig(
    val captureTimeoutMs: Long = 2_000L,
    val fallbackTimeoutMs: Long = 2_000L,
    val enableFallback: Boolean = true,
    val fallbackMaxWidth: Int = 1080,
    val fallbackMaxHeight: Int = 1920,
    val enableOcclusionProcessing: Boolean = true,
)

class CaptureTimeoutException(message: String) : Exception(message)

/**
 * Keeps both the primary and the fallback error; the fallback error is also the cause.
 */
class CaptureFailedException(message: String, val original: Throwable, val fallback: Throwable) :
    Exception(message, fallback)

data class CaptureCapabilityProfile(val sdkInt: Int, val supportsPixelCopy: Boolean)

data class PipelineRecommendations(
    val primaryMethod: CaptureMethod,
    val fallbackMethod: CaptureMethod?,
    val reason: String,
)

class FrameCaptureDeviceCapabilities {
    /** PixelCopy of a window needs API 26. */
    fun assessCaptureCapabilities() = CaptureCapabilityProfile(
        Build.VERSION.SDK_INT,
        supportsPixelCopy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O,
    )
}

/** PixelCopy where the device and the request's window allow it, else legacy draw. */
class CapturePipelineSelector(
    private val deviceCapabilities: FrameCaptureDeviceCapabilities,
    private val pixelCopyPipeline: FrameCapturePipeline,
    private val legacyPipeline: FrameCapturePipeline,
) {
    fun selectOptimalPipeline(request: FrameCaptureRequest): FrameCapturePipeline =
        if (getPipelineRecommendations(request).primaryMethod == CaptureMethod.PIXEL_COPY) pixelCopyPipeline
        else legacyPipeline

    /**
     * Checks in order: API level first, then the window's decor view. For example, API 24 gives
     * legacy draw with no fallback, and API 30 with a decor view gives PixelCopy with legacy draw
     * as fallback.
     */
    fun getPipelineRecommendations(request: FrameCaptureRequest): PipelineRecommendations {
        val profile = deviceCapabilities.assessCaptureCapabilities()
        return when {
            !profile.supportsPixelCopy ->
                PipelineRecommendations(CaptureMethod.LEGACY_DRAW, null, "PixelCopy needs API 26, device has ${profile.sdkInt}")
            // peekDecorView does not create the decor view, so a window not yet set up gets legacy
            // draw.
            request.activity.window?.peekDecorView() == null ->
                PipelineRecommendations(CaptureMethod.LEGACY_DRAW, null, "The window has no decor view")
            else ->
                PipelineRecommendations(CaptureMethod.PIXEL_COPY, CaptureMethod.LEGACY_DRAW, "PixelCopy is available; legacy draw on failure")
        }
    }
}

/**
 * Hands the cross-platform regions queued for the next frame to exactly one capture.
 */
internal class CrossPlatformOcclusionBridge(private val log: (String) -> Unit) {
    suspend fun <T> prepareAndCapture(block: suspend () -> T): Pair<T, List<Rect>> {
        // The pending regions are taken before the block runs, so regions queued while a capture
        // runs go to the next frame.
        val regions = takePending()
        if (regions.isNotEmpty()) log("Capturing with ${regions.size} cross-platform regions")
        return block() to regions
    }

    companion object {
        /**
         * Shared by all bridge instances and guarded by locking on the list itself.
         */
        private val pending = mutableListOf<Rect>()

        fun queueForNextFrame(regions: List<Rect>) = synchronized(pending) { pending.addAll(regions) }

        /**
         * Copies and clears inside one lock, so each queued region goes to exactly one capture.
         */
        private fun takePending(): List<Rect> = synchronized(pending) { pending.toList().also { pending.clear() } }
    }
}
