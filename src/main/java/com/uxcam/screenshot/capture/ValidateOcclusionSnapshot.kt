package com.uxcam.screenshot.capture

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * The counters are shared Ref cells, so totals accumulate across calls and the caller reads them
 * afterwards. Each rect adds one to the total and at most one to detached or stale.
 */
internal class ValidateOcclusionSnapshot(private val snapshot: OcclusionSnapshot, private val totalViewsChecked: Ref.IntRef, private val processor: OcclusionProcessor, private val request: FrameCaptureRequest, private val detachedViewCount: Ref.IntRef, private val staleViewCount: Ref.IntRef) {
    operator fun invoke(scope: CoroutineScope) {
        val roots = snapshot.roots
        val n = roots.size
        for (i in 0..<n) {
            val rects = roots[i].rects
            val n2 = rects.size
            for (j in 0..<n2) {
                totalViewsChecked.element++
                val view = processor.findViewById(rects[j].viewId, request.viewRoots)
                // A missing view and a detached view both count as detached, but record different
                // telemetry reasons.
                if (view == null) {
                    detachedViewCount.element++
                    processor.telemetry.recordStaleSnapshot("view_not_found", rects[j].viewId)
                } else if (!view.isAttachedToWindow) {
                    detachedViewCount.element++
                    processor.telemetry.recordStaleSnapshot("view_detached", rects[j].viewId)
                } else if (!view.isShown || view.visibility != 0) {
                    staleViewCount.element++
                    processor.telemetry.recordStaleSnapshot("view_hidden", rects[j].viewId)
                }
            }
        }
    }
}
