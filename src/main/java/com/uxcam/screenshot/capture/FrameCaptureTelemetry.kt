/*
 * Records what happens to captures: most methods only log, while stale-snapshot and dropped-frame
 * events also raise atomic counters that other threads can read. The timer measures elapsed time
 * on the uptime clock.
 */
package com.uxcam.screenshot.capture

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

/** Counts and logs what happens to frame captures. */
class FrameCaptureTelemetry {
    /**
     * Atomic, so increments from concurrent captures are not lost.
     */
    val staleSnapshots = AtomicInteger()
    val droppedFrames = AtomicInteger()

    /**
     * The constructor is internal; other modules get timers from startCaptureTimer.
     */
    class CaptureTimer internal constructor() {
        // uptimeMillis is monotonic, so setting the wall clock cannot make an elapsed time
        // negative; it does stop during deep sleep.
        private val startedAtMs = SystemClock.uptimeMillis()

        /** The milliseconds since the timer started. */
        fun stop(): Long = SystemClock.uptimeMillis() - startedAtMs
    }

    fun startCaptureTimer() = CaptureTimer()

    fun recordCaptureFailure(method: CaptureMethod, error: Throwable, willFallback: Boolean) {
        Log.w(TAG, "Capture by $method failed (fallback: $willFallback): ${error.message}")
    }

    fun recordCaptureLatency(ms: Long, method: CaptureMethod) {
        Log.d(TAG, "Capture by $method took $ms ms")
    }

    fun recordFallback(fromMethod: CaptureMethod, toMethod: CaptureMethod, reason: String) {
        Log.d(TAG, "Fallback from $fromMethod to $toMethod: $reason")
    }

    fun recordStaleSnapshot(reason: String, viewId: Int) {
        staleSnapshots.incrementAndGet()
        Log.d(TAG, "Stale occlusion snapshot ($reason) for view $viewId")
    }

    fun recordSnapshotValidation(total: Int, detached: Int, stale: Int) {
        Log.d(TAG, "Occlusion snapshot checked $total views: $detached detached, $stale stale")
    }

    fun recordFrameDropped(reason: String, value: Float) {
        droppedFrames.incrementAndGet()
        Log.d(TAG, "Frame dropped ($reason): $value")
    }

    private companion object {
        const val TAG = "FrameCaptureTelemetry"
    }
}
