/*
 * Compares a frame's occlusion snapshot with the live views. Each rect is counted and its view is
 * looked up by id among the request's roots. Missing or detached views count as detached, and
 * attached views that are hidden count as stale, each with a telemetry reason. The counts go into
 * caller-owned IntRefs, so they add up across calls.
 */
package com.uxcam.screenshot.capture

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class ValidateOcclusionSnapshot(private val snapshot: OcclusionSnapshot, private val totalViewsChecked: Ref.IntRef, private val processor: OcclusionProcessor, private val request: FrameCaptureRequest, private val detachedViewCount: Ref.IntRef, private val staleViewCount: Ref.IntRef) {
    operator fun invoke(scope: CoroutineScope) {
        for (root in snapshot.roots) {
            for (rect in root.rects) {
                totalViewsChecked.element++
                val view = processor.findViewById(rect.viewId, request.viewRoots)
                if (view == null) {
                    detachedViewCount.element++
                    processor.telemetry.recordStaleSnapshot("view_not_found", rect.viewId)
                } else if (!view.isAttachedToWindow) {
                    detachedViewCount.element++
                    processor.telemetry.recordStaleSnapshot("view_detached", rect.viewId)
                } else if (!view.isShown || view.visibility != View.VISIBLE) {
                    staleViewCount.element++
                    processor.telemetry.recordStaleSnapshot("view_hidden", rect.viewId)
                }
            }
        }
    }
}
