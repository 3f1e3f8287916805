/*
 * Builds snapshot providers and takes snapshots. The factory gives a provider only when it is
 * enabled and has a processor. captureNativeRectsSync scans the view roots, collects the
 * registry's rects per root, adds the WebView rects and the decor size, and latches the result for
 * processOcclusions to read.
 */
package com.uxcam.screenshot.capture

import com.uxcam.screenshot.occlusion.OcclusionDecisionRepository
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistry
import com.uxcam.screenshot.viewocclusion.SensitiveViewScanner
import com.uxcam.screenshot.viewocclusion.WebViewOcclusionScanner
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.EmptyCoroutineContext

internal class SnapshotProviderFactory(
    private val processor: OcclusionProcessor?,
    private val scanner: SensitiveViewScanner?,
    private val registry: SensitiveViewRegistry?,
    private val decisionRepository: OcclusionDecisionRepository?,
    private val webViewScanner: WebViewOcclusionScanner?,
) {
    /** A provider, or null when occlusion is disabled or there is no processor. */
    fun create(enabled: Boolean): OcclusionSnapshotProvider? {
        if (!enabled || processor == null) return null
        // A missing registry falls back to the processor's own, so a provider always has one.
        return OcclusionSnapshotProvider(processor, scanner, registry ?: processor.sensitiveViewRegistry, webViewScanner)
    }
}

/**
 * Takes the occlusion snapshot of a frame at the moment it is drawn, and latches the last one.
 */
class OcclusionSnapshotProvider internal constructor(
    private val processor: OcclusionProcessor,
    private val scanner: SensitiveViewScanner?,
    private val registry: SensitiveViewRegistry,
    private val webViewScanner: WebViewOcclusionScanner?,
) {
    @Volatile
    var latchedSnapshot: OcclusionSnapshot? = null
        /**
         * Written only by captureNativeRectsSync; volatile, so a capture on another thread sees
         * the latest snapshot.
         */
        private set

    fun captureNativeRectsSync(request: FrameCaptureRequest): OcclusionSnapshot {
        // Scanning runs first so the registry holds the current views before collection reads it;
        // with no scanner, the registry is used as it stands.
        request.viewRoots.forEach { scanner?.scan(it.view.rootView, registry) }
        val roots = mutableListOf<OcclusionRootSnapshot>()
        CollectRegistrySnapshots(request, processor, roots)(CoroutineScope(EmptyCoroutineContext))
        val decorView = request.activity.window.decorView
        return OcclusionSnapshot(
            roots,
            webViewRects = webViewScanner?.scan(request.viewRoots),
            contentWidth = decorView.width.toFloat(),
            contentHeight = decorView.height.toFloat(),
        ).also { latchedSnapshot = it }
    }
}
