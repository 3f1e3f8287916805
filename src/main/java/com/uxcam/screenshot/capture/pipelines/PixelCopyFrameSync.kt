/*
 * The PixelCopy pipeline's frame-synchronization pieces: the pending registrations that cleanup
 * removes, the payload a capture resumes with, the retry runnables, and the request of the copy
 * itself in the frame that was measured.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Choreographer
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import com.uxcam.screenshot.capture.FrameCaptureRequest
import com.uxcam.screenshot.capture.WebViewRectSnapshot
import com.uxcam.screenshot.viewocclusion.viewsUnder
import com.uxcam.screenshot.viewocclusion.visibleRectOnScreen
import com.uxcam.screenshot.viewocclusion.WebViewOcclusionScanner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

/**
 * remove checks isAlive because ViewTreeObserver throws IllegalStateException when it is used
 * after it has died.
 */
internal class PendingPreDraw(private val decorView: View, private val listener: ViewTreeObserver.OnPreDrawListener) {
    fun remove() {
        val observer = decorView.viewTreeObserver
        if (observer.isAlive) observer.removeOnPreDrawListener(listener)
    }
}

/**
 * A Failure carries the PixelCopy result code and how many attempts were made.
 */
internal sealed class PixelCopyResult {
    object Success : PixelCopyResult()

    class Failure(val error: Throwable, val code: Int, val attempts: Int) : PixelCopyResult()
}

/**
 * measurement may be null; executeCapture then has no snapshot to return.
 */
internal class PixelCopyCapturePayload(val result: PixelCopyResult, val measurement: FrameMeasurement?)

internal class PixelCopyException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The WebViews' rects, gathered on the main thread while the frame is measured. */
internal class WebViewDeferredBlock(private val request: FrameCaptureRequest) :
    suspend (CoroutineScope) -> List<WebViewRectSnapshot> {
    /**
     * The scope argument is not used; the scan runs on whatever dispatcher awaits this block.
     */
    override suspend fun invoke(scope: CoroutineScope): List<WebViewRectSnapshot> =
        WebViewOcclusionScanner().scan(request.viewRoots)
}

/**
 * Reads attemptCapture when it runs, not when it is built, so it calls whichever attempt function
 * is stored at that time.
 */
internal class PreDrawRetryRunnable(private val attemptCapture: Ref.ObjectRef<Function0<Unit>>) : Runnable {
    override fun run() = attemptCapture.element()
}

internal class VelocityGateRetryRunnable(private val attemptCapture: Ref.ObjectRef<Function0<Unit>>) : Runnable {
    override fun run() = attemptCapture.element()
}

/**
 * Posted with a delay by requestPixelCopySameFrame after a failed window copy.
 */
internal class FrameRetryRunnable(private val attemptCapture: Ref.ObjectRef<Function0<Unit>>) : Runnable {
    override fun run() = attemptCapture.element()
}

/**
 * peekDecorView returns null instead of creating the decor view, so a window with no decor view
 * yet leads to a retry.
 */
internal fun resolveDecorView(window: Window): View? = window.peekDecorView()

/** Tries the registration again on the next frame, for example once the decor view exists. */
internal fun schedulePreDrawRetry(
    continuation: CancellableContinuation<PixelCopyCapturePayload>,
    pendingPreDrawRetry: Ref.ObjectRef<Choreographer.FrameCallback?>,
    registerPreDraw: Ref.ObjectRef<Function1<View?, Unit>>,
    window: Window,
    reason: String,
) {
    // Once the capture has resumed or been cancelled, no further frame callback is scheduled.
    if (!continuation.isActive) return
    // The callback clears its own slot first, so cleanup does not try to remove a callback that
    // has already fired.
    val retry = Choreographer.FrameCallback {
        pendingPreDrawRetry.element = null
        registerPreDraw.element(resolveDecorView(window))
    }
    pendingPreDrawRetry.element = retry
    // Choreographer.getInstance belongs to the calling thread's looper, so this must run on the
    // main thread.
    Choreographer.getInstance().postFrameCallback(retry)
}

/** Removes whatever a capture still has registered; runs on the main thread. */
internal fun cleanUpFrameSync(
    pendingPreDraw: Ref.ObjectRef<PendingPreDraw?>,
    pendingFrameCallback: Ref.ObjectRef<Choreographer.FrameCallback?>,
    pendingPreDrawRetry: Ref.ObjectRef<Choreographer.FrameCallback?>,
) {
    // Each slot is cleared after removal, so running the cleanup twice, or after the callbacks
    // have fired, does nothing.
    pendingPreDraw.element?.remove()
    pendingPreDraw.element = null
    val choreographer = Choreographer.getInstance()
    pendingFrameCallback.element?.let(choreographer::removeFrameCallback)
    pendingFrameCallback.element = null
    pendingPreDrawRetry.element?.let(choreographer::removeFrameCallback)
    pendingPreDrawRetry.element = null
}

/**
 * Copies the window into [destinationBitmap] in this frame, then each visible SurfaceView on its
 * own, and resumes the capture. A failed copy is retried until [maxAttempts].
 */
internal fun requestPixelCopySameFrame(
    continuation: CancellableContinuation<PixelCopyCapturePayload>,
    window: Window,
    destinationBitmap: Bitmap,
    pipeline: PixelCopyCapturePipeline,
    attemptCount: Ref.IntRef,
    maxAttempts: Int,
    request: FrameCaptureRequest,
    attemptCapture: Ref.ObjectRef<Function0<Unit>>,
    measurement: FrameMeasurement,
) {
    // The result arrives on the pipeline's main handler, so the retry, the SurfaceView copies and
    // the resume all happen on the main thread.
    PixelCopy.request(window, destinationBitmap, { code ->
        when {
            // A result that arrives after the capture has ended is ignored, and no retry is
            // posted.
            !continuation.isActive -> Unit
            // The window copy is done, but SurfaceView content is copied separately before the
            // capture resumes.
            code == PixelCopy.SUCCESS -> copySurfaceViews(continuation, destinationBitmap, pipeline, request, measurement)
            // The delay grows with the count. With MAX_ATTEMPTS of 3, attempt 1 fails and retries
            // after 50 ms, and attempt 2 fails and retries after 100 ms. When attempt 3 fails, 3 <
            // 3 is false, so the capture fails.
            attemptCount.element < maxAttempts ->
                pipeline.handler.postDelayed(FrameRetryRunnable(attemptCapture), attemptCount.element * 50L)
            else -> {
                val error = PixelCopyException("PixelCopy failed with code $code after ${attemptCount.element} attempts")
                // The failure is resumed as a successful payload, so cancellation stays the only
                // exceptional outcome of the suspension. executeCapture turns this payload into
                // Result.failure.
                continuation.resumeWith(Result.success(PixelCopyCapturePayload(PixelCopyResult.Failure(error, code, attemptCount.element), measurement)))
            }
        }
    }, pipeline.handler)
}

/**
 * Copies the SurfaceViews one at a time, each copy starting from the callback of the previous one.
 * With no visible SurfaceView, the capture resumes at once.
 */
private fun copySurfaceViews(
    continuation: CancellableContinuation<PixelCopyCapturePayload>,
    destinationBitmap: Bitmap,
    pipeline: PixelCopyCapturePipeline,
    request: FrameCaptureRequest,
    measurement: FrameMeasurement,
) {
    // SurfaceViews that are not shown or are fully clipped have no visible rect and are dropped
    // here.
    val surfaceViews = request.viewRoots.flatMap { viewsUnder(it.view) }.filterIsInstance<SurfaceView>()
        .mapNotNull { view -> visibleRectOnScreen(view)?.let { view to it } }
    val captured = mutableListOf<Pair<PixelCopyCapturePipeline.CapturedSurface, PixelCopyCapturePipeline.SurfaceViewDrawInfo>>()
    // The decor view's size is the screen size used to scale screen rects into the bitmap.
    val screen = request.activity.window.decorView
    fun next(index: Int) {
        if (index == surfaceViews.size) {
            // The surfaces are drawn only if at least one copy succeeded, using a new Canvas over
            // the destination bitmap.
            if (captured.isNotEmpty()) {
                pipeline.drawSurfaceViewsBody(captured, destinationBitmap, Ref.IntRef().apply { element = screen.width },
                    Ref.IntRef().apply { element = screen.height }, Canvas(destinationBitmap))
            }
            // The capture succeeds even when some surface copies failed; those surfaces are simply
            // left out.
            continuation.resumeWith(Result.success(PixelCopyCapturePayload(PixelCopyResult.Success, measurement)))
            return
        }
        val (view, onScreen) = surfaceViews[index]
        // One new full-size bitmap per SurfaceView. It is kept in captured on success and recycled
        // on failure.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(view, bitmap, { code ->
            if (code == PixelCopy.SUCCESS) {
                val surface = PixelCopyCapturePipeline.CapturedSurface(bitmap, onScreen.left, onScreen.top, onScreen.width(), onScreen.height())
                captured += surface to PixelCopyCapturePipeline.SurfaceViewDrawInfo(
                    overlayRects(view, onScreen, destinationBitmap, screen))
            } else {
                // A failed copy's bitmap is not kept anywhere, so it is recycled immediately.
                bitmap.recycle()
            }
            // The chain moves on after both success and failure, so one bad surface does not stop
            // the rest.
            next(index + 1)
        }, pipeline.handler)
    }
    next(0)
}

/** The views drawn above [surfaceView] that overlap it, in destination bitmap coordinates. */
private fun overlayRects(surfaceView: View, onScreen: Rect, destination: Bitmap, screen: View): List<Rect> {
    // Only siblings in the same parent are considered; views above the surface in other parents
    // are not.
    val parent = surfaceView.parent as? android.view.ViewGroup ?: return emptyList()
    // Children after the SurfaceView in the parent's order are the ones that draw over it.
    val above = (parent.indexOfChild(surfaceView) + 1 until parent.childCount).map(parent::getChildAt)
    // intersect shrinks each rect to the overlap with the surface, so only the covered part is
    // kept.
    return above.mapNotNull { visibleRectOnScreen(it) }.filter { it.intersect(onScreen) }.map {
        // Screen pixels are scaled to bitmap pixels by multiplying before dividing, in integer
        // math. For example, with a 1080-wide screen and a 540-wide bitmap, left 300 becomes 150.
        Rect(it.left * destination.width / screen.width, it.top * destination.height / screen.height,
            it.right * destination.width / screen.width, it.bottom * destination.height / screen.height)
    }
}
