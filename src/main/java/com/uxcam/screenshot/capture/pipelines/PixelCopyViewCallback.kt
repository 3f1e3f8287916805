/*
 * Handles one registration step: given the window's decor view, it drops any earlier pending
 * pre-draw listener, installs a fresh PixelCopyPreDrawListener and forces a frame so that
 * onPreDraw will fire. A null decor view or a dead tree observer is handed to schedulePreDrawRetry
 * with a reason tag instead.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.view.Choreographer
import android.view.View
import android.view.Window

import com.uxcam.screenshot.capture.FrameCaptureRequest

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class PixelCopyViewCallback(private val continuation: CancellableContinuation<PixelCopyCapturePayload>, private val pendingPreDraw: Ref.ObjectRef<PendingPreDraw?>, private val pendingPreDrawRetry: Ref.ObjectRef<Choreographer.FrameCallback?>, private val registerPreDraw: Ref.ObjectRef<Function1<View?, Unit>>, private val window: Window, private val request: FrameCaptureRequest, private val pipeline: PixelCopyCapturePipeline, private val pendingFrameCallback: Ref.ObjectRef<Choreographer.FrameCallback?>, private val attemptCount: Ref.IntRef, private val maxAttempts: Int, private val callbackStartTime: Long, private val attemptCapture: Ref.ObjectRef<Function0<Unit>>, private val destinationBitmap: Bitmap): Function1<View?, Unit> {
    override fun invoke(decorView: View?) {
        if (!continuation.isActive) return
        // Clearing the old registration first keeps at most one pre-draw listener per capture.
        pendingPreDraw.element?.remove()
        pendingPreDraw.element = null
        if (decorView == null) {
            schedulePreDrawRetry(continuation, pendingPreDrawRetry, registerPreDraw, window, "decor_view_null")
            return
        }
        val observer = decorView.viewTreeObserver
        if (!observer.isAlive) {
            schedulePreDrawRetry(continuation, pendingPreDrawRetry, registerPreDraw, window, "observer_dead")
            return
        }
        val listener = PixelCopyPreDrawListener(continuation, observer, pendingPreDraw, request, pipeline, pendingFrameCallback, attemptCount, maxAttempts, callbackStartTime, attemptCapture, window, destinationBitmap)
        // Recorded before adding the listener so that cleanup can remove it through PendingPreDraw
        // if no frame ever comes.
        pendingPreDraw.element = PendingPreDraw(decorView, listener)
        observer.addOnPreDrawListener(listener)
        // An idle view may not draw on its own, so an invalidate is requested for the next
        // animation frame to reach onPreDraw.
        decorView.postInvalidateOnAnimation()
    }
}
