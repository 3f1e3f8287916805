/*
 * Runs on the Choreographer frame after measurement and, when velocity gating is on, skips the
 * copy while content is scrolling fast. Velocity comes from the scroll positions stored in the
 * measurement, compared with fresh ones over the elapsed time. A gated frame is recorded as
 * dropped and retried through attemptCapture. Otherwise the pixel copy is requested in this same
 * frame. Exceptions cause a delayed retry until maxAttempts is reached, and after that the
 * continuation resumes with a Failure payload.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.Choreographer
import android.view.Window

import com.uxcam.screenshot.capture.FrameCaptureRequest

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class PreDrawFrameCallback(private val continuation: CancellableContinuation<PixelCopyCapturePayload>, private val pipeline: PixelCopyCapturePipeline, private val measurement: FrameMeasurement, private val request: FrameCaptureRequest, private val callbackStartTime: Long, private val attemptCount: Ref.IntRef, private val maxAttempts: Int, private val attemptCapture: Ref.ObjectRef<Function0<Unit>>, private val window: Window, private val destinationBitmap: Bitmap): Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        // Once the continuation has been resumed or cancelled, a late frame does nothing.
        if (!continuation.isActive) return
        try {
            if (pipeline.config.enableVelocityGating) {
                val gateTime = SystemClock.uptimeMillis()
                // The 1 ms floor keeps the velocity division finite when both readings fall in the
                // same millisecond.
                val elapsedMs = (gateTime - measurement.measuredAtMs).coerceAtLeast(1L)
                val afterScrollPositions = try {
                    pipeline.captureScrollPositions(request.viewRoots)
                } catch (_: Exception) {
                    emptyMap()
                }
                val scrollVelocity = pipeline.computeMaxScrollVelocityPxPerMs(measurement.beforeScrollPositions, afterScrollPositions, elapsedMs)
                val gatingElapsed = gateTime - callbackStartTime
                // Gating is limited by time since callbackStartTime. For example, with start 1000,
                // now 1300 and a 250 ms timeout, 300 is not under 250, so the capture proceeds
                // however fast the content scrolls.
                val shouldGate = scrollVelocity > pipeline.config.velocityThresholdPxPerMs && gatingElapsed < pipeline.config.gatingTimeoutMs
                if (shouldGate) {
                    pipeline.telemetry.recordFrameDropped("velocity_gate", scrollVelocity)
                    pipeline.handler.post(VelocityGateRetryRunnable(attemptCapture))
                    return
                }
            }
            requestPixelCopySameFrame(continuation, window, destinationBitmap, pipeline, attemptCount, maxAttempts, request, attemptCapture, measurement)
        } catch (e: Exception) {
            if (attemptCount.element < maxAttempts) {
                // Backoff grows linearly with the attempt count, so attempt 3 waits 150 ms.
                pipeline.handler.postDelayed(FrameRetryRunnable(attemptCapture), attemptCount.element * 50L)
            } else {
                val pixelCopyError = PixelCopyException("Frame-synchronized scheduling failed after ${attemptCount.element} attempts: ${e.message}", e)
                val failureResult = PixelCopyResult.Failure(pixelCopyError, -1, attemptCount.element)
                // The failure is delivered as a successful Result, so the caller receives a
                // payload rather than an exception.
                continuation.resumeWith(Result.success(PixelCopyCapturePayload(failureResult, null)))
            }
        }
    }
}
