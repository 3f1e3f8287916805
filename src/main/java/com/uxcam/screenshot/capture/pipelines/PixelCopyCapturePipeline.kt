/*
 * Runs a capture as one cancellable suspension. executeCapture creates shared Ref cells for the
 * pending pre-draw listener, the frame callback and the retry callback. It builds the view
 * callback that registers on the decor view and starts the first attempt by posting that
 * registration to the main handler. The suspension resumes with a payload holding success or
 * failure plus the pre-draw measurement; a failure becomes Result.failure, and a success returns
 * the pooled bitmap with the occlusion snapshot. The helpers measure scroll offsets for the
 * velocity check and save and restore bitmap patches around SurfaceView drawing.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenshot.capture.CaptureMethod
import com.uxcam.screenshot.capture.CaptureResources
import com.uxcam.screenshot.capture.CapturedFrame
import com.uxcam.screenshot.capture.FrameCapturePipeline
import com.uxcam.screenshot.capture.FrameCaptureRequest
import com.uxcam.screenshot.capture.FrameCaptureTelemetry
import com.uxcam.screenshot.capture.FrameMetadata
import com.uxcam.screenshot.capture.OcclusionSnapshot
import com.uxcam.screenshot.capture.WebViewRectSnapshot
import com.uxcam.screenshot.viewocclusion.viewsUnder
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The threshold is in the same pixels-per-millisecond unit that computeMaxScrollVelocityPxPerMs
 * returns.
 */
data class PixelCopyPipelineConfig(
    val enableVelocityGating: Boolean = true,
    val velocityThresholdPxPerMs: Float = 2f,
    val gatingTimeoutMs: Long = 250L,
)

/** What the pre-draw measured of a frame before its copy. */
internal class FrameMeasurement(
    val measuredAtMs: Long,
    val beforeScrollPositions: Map<View, Pair<Int, Int>>,
    val occlusionSnapshot: OcclusionSnapshot?,
    val webViewDeferred: Deferred<List<WebViewRectSnapshot>>?,
)

/**
 * Captures the window with PixelCopy in the frame that was measured at pre-draw: the first
 * commit's pieces (PixelCopyViewCallback, PixelCopyPreDrawListener, PreDrawFrameCallback) register,
 * measure and copy on the main thread; cancellation posts the cleanup.
 */
class PixelCopyCapturePipeline(
    val telemetry: FrameCaptureTelemetry,
    val config: PixelCopyPipelineConfig = PixelCopyPipelineConfig(),
) : FrameCapturePipeline {
    /**
     * PixelCopy callbacks and retries are delivered through this handler, so they run on the main
     * thread.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * The bitmap is sized to the whole SurfaceView, while the position and size fields come from
     * its visible rect on screen.
     */
    class CapturedSurface(val bitmap: Bitmap, val screenX: Int, val screenY: Int, val width: Int, val height: Int)

    /**
     * Rects of views drawn above the surface, already scaled into destination bitmap coordinates.
     */
    class SurfaceViewDrawInfo(val overlayPatchRects: List<Rect>)

    /**
     * A copy of the destination bitmap's pixels under rect, kept so they can be painted back
     * later.
     */
    class OverlayPatch(val bitmap: Bitmap, val rect: Rect)

    override suspend fun executeCapture(request: FrameCaptureRequest, resources: CaptureResources): Result<CapturedFrame> {
        val window = request.activity.window
        // These cells are shared with the callbacks and with the cleanup, so each sees whatever
        // listener or callback is pending at that moment.
        val pendingPreDraw = Ref.ObjectRef<PendingPreDraw?>()
        val pendingFrameCallback = Ref.ObjectRef<Choreographer.FrameCallback?>()
        val pendingPreDrawRetry = Ref.ObjectRef<Choreographer.FrameCallback?>()
        val payload = suspendCancellableCoroutine { continuation ->
            val attemptCount = Ref.IntRef()
            val attemptCapture = Ref.ObjectRef<Function0<Unit>>()
            // Both functions live in Ref cells because the view callback is built before
            // attemptCapture is assigned, and it may read attemptCapture only after this setup
            // finishes.
            val registerPreDraw = Ref.ObjectRef<Function1<View?, Unit>>()
            registerPreDraw.element = PixelCopyViewCallback(continuation, pendingPreDraw, pendingPreDrawRetry, registerPreDraw,
                window, request, this, pendingFrameCallback, attemptCount, MAX_ATTEMPTS, SystemClock.uptimeMillis(),
                attemptCapture, resources.bitmap)
            // Counts the attempt, then posts the registration. attemptCount starts at 0, so the
            // first attempt makes it 1.
            attemptCapture.element = {
                if (continuation.isActive) {
                    attemptCount.element++
                    handler.post(RegisterPreDrawRunnable(registerPreDraw, window))
                }
            }
            // Cancellation handlers may run on any thread, so the removal of listeners and
            // choreographer callbacks is posted to the main handler.
            continuation.invokeOnCancellation {
                handler.post(CleanUpFrameSyncRunnable(pendingPreDraw, pendingFrameCallback, pendingPreDrawRetry))
            }
            // The first attempt is started inside the suspension block; it only posts work, so the
            // block returns at once.
            attemptCapture.element()
        }
        val result = payload.result
        // On failure the measurement is discarded and the PixelCopyException from the payload is
        // returned.
        if (result is PixelCopyResult.Failure) return Result.failure(result.error)
        val snapshot = payload.measurement?.occlusionSnapshot
        // The snapshot's own WebView rects win; otherwise the deferred scan is awaited, and any
        // error from it yields null.
        val webViewRects = snapshot?.webViewRects ?: runCatching { payload.measurement?.webViewDeferred?.await() }.getOrNull()
        // The frame holds the resources' bitmap itself, which is the bitmap PixelCopy wrote into.
        return Result.success(CapturedFrame(resources.bitmap, FrameMetadata(CaptureMethod.PIXEL_COPY.name),
            occlusionSnapshot = snapshot?.copy(webViewRects = webViewRects)))
    }

    /**
     * Records the time and the scroll offsets together, so a later reading can be turned into a
     * velocity.
     */
    internal fun collectFrameMeasurementLiteOnMain(
        request: FrameCaptureRequest,
        snapshot: OcclusionSnapshot?,
        webViewDeferred: Deferred<List<WebViewRectSnapshot>>?,
    ) = FrameMeasurement(SystemClock.uptimeMillis(), captureScrollPositions(request.viewRoots), snapshot, webViewDeferred)

    /** The scroll offsets of the views that can scroll. */
    internal fun captureScrollPositions(viewRoots: List<ViewRootData>): Map<View, Pair<Int, Int>> =
        viewRoots.flatMap { viewsUnder(it.view) }
            .filter { it.canScrollVertically(1) || it.canScrollVertically(-1) || it.canScrollHorizontally(1) || it.canScrollHorizontally(-1) }
            .associateWith { it.scrollX to it.scrollY }

    /**
     * Takes the largest single-axis scroll change of any view, divided by the elapsed time. For
     * example, scrollY going from 100 to 160 over 20 ms gives 3, which is above the default
     * threshold of 2. An empty map gives 0.
     */
    internal fun computeMaxScrollVelocityPxPerMs(
        before: Map<View, Pair<Int, Int>>,
        after: Map<View, Pair<Int, Int>>,
        elapsedMs: Long,
    ): Float = before.entries.maxOfOrNull { (view, start) ->
        val end = after[view] ?: return@maxOfOrNull 0f
        // A view missing from the later map counts as 0 rather than being skipped.
        max(abs(end.first - start.first), abs(end.second - start.second)).toFloat() / elapsedMs
    } ?: 0f

    /**
     * Works on copies of the rects, so the caller's list is not changed. For example, a rect of
     * (-10, 0, 50, 40) on a 100x100 bitmap becomes (0, 0, 50, 40) before its pixels are copied.
     */
    fun snapshotOverlayPatches(bitmap: Bitmap, rects: List<Rect>): List<OverlayPatch> =
        // intersect leaves a rect outside the bitmap unchanged and answers false, so it is dropped.
        rects.map(::Rect).filter { it.intersect(0, 0, bitmap.width, bitmap.height) }
            .map { OverlayPatch(Bitmap.createBitmap(bitmap, it.left, it.top, it.width(), it.height()), it) }

    /**
     * Paints each saved patch back, unscaled, at the top-left corner of its rect.
     */
    fun restoreOverlayPatches(canvas: Canvas, patches: List<OverlayPatch>) {
        patches.forEach { canvas.drawBitmap(it.bitmap, it.rect.left.toFloat(), it.rect.top.toFloat(), null) }
    }

    private companion object {
        /**
         * The count includes the first attempt: copies failing with 3 attempts end the capture.
         */
        const val MAX_ATTEMPTS = 3
    }
}
