/*
 * Runs on the main thread inside runCatching, so any exception, including the check for a window
 * that is not laid out, becomes a failed Result. It takes the native occlusion rects synchronously
 * before drawing, then draws every view root into the pooled canvas. Each root gets its own save
 * and restore, so its scale and offset do not carry into the next root. It returns the same pooled
 * bitmap with the snapshot.
 */
package com.uxcam.screenshot.capture.pipelines

import com.uxcam.screenshot.capture.CaptureMethod
import com.uxcam.screenshot.capture.CaptureResources
import com.uxcam.screenshot.capture.CapturedFrame
import com.uxcam.screenshot.capture.FrameCapturePipeline
import com.uxcam.screenshot.capture.FrameCaptureRequest
import com.uxcam.screenshot.capture.FrameCaptureTelemetry
import com.uxcam.screenshot.capture.FrameMetadata
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws each view root, on the main thread, into the resources' canvas at its place on screen,
 * scaled from the screen to the bitmap.
 */
class LegacyDrawCapturePipeline(private val telemetry: FrameCaptureTelemetry) : FrameCapturePipeline {
    override suspend fun executeCapture(request: FrameCaptureRequest, resources: CaptureResources): Result<CapturedFrame> =
        withContext(Dispatchers.Main) {
            runCatching {
                val screen = request.activity.window.decorView
                check(screen.width > 0 && screen.height > 0) { "The window is not laid out" }
                val snapshot = request.occlusionSnapshotProvider?.captureNativeRectsSync(request)
                val canvas = resources.canvas
                val onScreen = IntArray(2)
                for (root in request.viewRoots) {
                    root.view.getLocationOnScreen(onScreen)
                    canvas.save()
                    // Scaling comes before translating, so the on-screen offset is scaled along
                    // with the drawing. For example, a 1080-wide screen on a 540-wide bitmap gives
                    // 0.5, and a root at x 100 lands at x 50.
                    canvas.scale(resources.bitmap.width / screen.width.toFloat(), resources.bitmap.height / screen.height.toFloat())
                    canvas.translate(onScreen[0].toFloat(), onScreen[1].toFloat())
                    root.view.draw(canvas)
                    canvas.restore()
                }
                CapturedFrame(resources.bitmap, FrameMetadata(CaptureMethod.LEGACY_DRAW.name), occlusionSnapshot = snapshot)
            }
        }
}
