package com.uxcam.screenshot.capture

import android.graphics.Rect
import com.uxcam.screenaction.models.ViewRootData

/** The rects of one view root's sensitive views. */
data class OcclusionRootSnapshot(val root: ViewRootData, val rects: List<OcclusionRectSnapshot>)

/** A sensitive view's visible rect, in screen coordinates. */
data class OcclusionRectSnapshot(val viewId: Int, val rect: Rect)

/** Scroll state taken with a snapshot. */
class ScrollSnapshot

/** A WebView's visible rect, in screen coordinates. */
data class WebViewRectSnapshot(val rect: Rect)
