/*
 * Bundles a frame's per-root occlusion rects, stamped with the uptime at construction unless a
 * time is passed.
 */
package com.uxcam.screenshot.capture

import android.os.SystemClock

data class OcclusionSnapshot(val roots: List<OcclusionRootSnapshot>, val capturedAtMs: Long = SystemClock.uptimeMillis(), val scrollSnapshot: ScrollSnapshot? = null, val webViewRects: List<WebViewRectSnapshot>? = null, val contentWidth: Float = 0f, val contentHeight: Float = 0f)
