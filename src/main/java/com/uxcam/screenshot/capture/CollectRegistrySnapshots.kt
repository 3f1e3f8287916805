package com.uxcam.screenshot.capture

import com.uxcam.screenshot.viewocclusion.ViewRoot
import kotlinx.coroutines.CoroutineScope

/**
 * Produces one root snapshot per view root that yields at least one kept rect. Roots with no kept
 * rects are left out of snapshots entirely.
 */
internal class CollectRegistrySnapshots(private val request: FrameCaptureRequest, private val processor: OcclusionProcessor, private val snapshots: MutableList<OcclusionRootSnapshot>) {
    operator fun invoke(scope: CoroutineScope) {
        val roots = request.viewRoots
        val n = roots.size
        for (i in 0..<n) {
            try {
                // The registry is queried by the view's rootView, so every view in the same window
                // resolves to the same root.
                val root = processor.sensitiveViewRegistry.allOccludedViews(ViewRoot(roots[i].view.rootView))
                if (root.isEmpty()) continue
                val mutableList = mutableListOf<OcclusionRectSnapshot>()
                val iterator = root.iterator()
                while (iterator.hasNext()) {
                    val kept = processor.buildRectSnapshot(iterator.next(), roots[i])
                    if (!(kept == null)) {
                        mutableList.add(kept)
                    }
                }
                if (!mutableList.isEmpty()) {
                    this.snapshots.add(OcclusionRootSnapshot(roots[i], mutableList))
                }
            } catch (_: Exception) {
                // A failure on one root skips only that root, and the remaining roots are still
                // collected.
                continue
            }
        }
    }
}
