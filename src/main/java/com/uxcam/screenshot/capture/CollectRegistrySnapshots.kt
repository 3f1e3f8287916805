/*
 * Walks each view root of the request and asks the processor's sensitive view registry for the
 * occluded views under that root's top-level view. Each view goes through buildRectSnapshot, and a
 * root adds one OcclusionRootSnapshot to the caller-owned list only if at least one rect was kept.
 */
package com.uxcam.screenshot.capture

import com.uxcam.screenshot.viewocclusion.ViewRoot
import kotlinx.coroutines.CoroutineScope

internal class CollectRegistrySnapshots(private val request: FrameCaptureRequest, private val processor: OcclusionProcessor, private val snapshots: MutableList<OcclusionRootSnapshot>) {
    operator fun invoke(scope: CoroutineScope) {
        for (root in request.viewRoots) {
            // An exception while handling a root skips only that root, so snapshots already added
            // for earlier roots stay in the list.
            try {
                val occludedViews = processor.sensitiveViewRegistry.allOccludedViews(ViewRoot(root.view.rootView))
                if (occludedViews.isEmpty()) continue
                val rects = mutableListOf<OcclusionRectSnapshot>()
                for (view in occludedViews) {
                    val kept = processor.buildRectSnapshot(view, root)
                    if (kept != null) {
                        rects.add(kept)
                    }
                }
                if (rects.isNotEmpty()) {
                    snapshots.add(OcclusionRootSnapshot(root, rects))
                }
            } catch (_: Exception) {
                continue
            }
        }
    }
}
