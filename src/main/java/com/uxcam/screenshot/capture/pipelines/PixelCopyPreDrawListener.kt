/*
 * One-shot pre-draw listener. On the first pre-draw it unregisters itself and clears
 * pendingPreDraw. It then takes the native occlusion rects synchronously, starts the WebView work
 * on the main dispatcher and builds a lightweight frame measurement. Finally it posts a
 * PreDrawFrameCallback to the Choreographer and stores it in pendingFrameCallback so that cleanup
 * can find it. Failures in measurement or posting use the same delayed-retry-then-Failure path as
 * the frame callback. It always returns true, so the frame it observes is never cancelled.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.view.Choreographer
import android.view.ViewTreeObserver
import android.view.Window

import com.uxcam.screenshot.capture.FrameCaptureRequest

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class PixelCopyPreDrawListener(private val continuation: CancellableContinuation<PixelCopyCapturePayload>, private val observer: ViewTreeObserver, private val pendingPreDraw: Ref.ObjectRef<PendingPreDraw?>, private val request: FrameCaptureRequest, private val pipeline: PixelCopyCapturePipeline, private val pendingFrameCallback: Ref.ObjectRef<Choreographer.FrameCallback?>, private val attemptCount: Ref.IntRef, private val maxAttempts: Int, private val callbackStartTime: Long, private val attemptCapture: Ref.ObjectRef<Function0<Unit>>, private val window: Window, private val destinationBitmap: Bitmap): ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (!continuation.isActive) return true
        try {
            // The isAlive check avoids calling remove on a dead observer, whose listeners have
            // moved to the decor view's current one, and any removal error is ignored.
            if (observer.isAlive) observer.removeOnPreDrawListener(this) else pendingPreDraw.element?.remove()
        } catch (_: Exception) {
        }
        pendingPreDraw.element = null
        val occlusionSnapshot = try {
            // The snapshot is null when no provider is set or when capturing it throws.
            // Measurement then proceeds without it.
            request.occlusionSnapshotProvider?.captureNativeRectsSync(request)
        } catch (_: Exception) {
            null
        }
        val webViewDeferred = try {
            // With Main.immediate, the async block starts right away when already on the main
            // thread, up to its first suspension.
            val scope = CoroutineScope(Dispatchers.Main.immediate)
            scope.async(block = WebViewDeferredBlock(request))
        } catch (_: Exception) {
            null
        }
        try {
            val measurement = pipeline.collectFrameMeasurementLiteOnMain(request, occlusionSnapshot, webViewDeferred)
            val choreographer = Choreographer.getInstance()
            val frameCallback = PreDrawFrameCallback(continuation, pipeline, measurement, request, callbackStartTime, attemptCount, maxAttempts, attemptCapture, window, destinationBitmap)
            // Stored before posting so that cleanup can reach the callback even if the frame never
            // arrives.
            pendingFrameCallback.element = frameCallback
            choreographer.postFrameCallback(frameCallback)
        } catch (e: Exception) {
            if (attemptCount.element < maxAttempts) {
                pipeline.handler.postDelayed(PreDrawRetryRunnable(attemptCapture), attemptCount.element * 50L)
            } else {
                val pixelCopyError = PixelCopyException("Measurement collection failed after ${attemptCount.element} attempts: ${e.message}", e)
                val failureResult = PixelCopyResult.Failure(pixelCopyError, -1, attemptCount.element)
                continuation.resumeWith(Result.success(PixelCopyCapturePayload(failureResult, null)))
            }
        }
        // Returning true lets the current draw continue unchanged.
        return true
    }
}
