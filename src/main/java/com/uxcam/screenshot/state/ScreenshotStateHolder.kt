package com.uxcam.screenshot.state

import android.graphics.Rect
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Screen state shared by the recording tasks. Orientation is 0 until first stored.
 */
class ScreenshotStateHolder {
    @Volatile
    var orientation = 0

    @Volatile
    var isWaitingToStop = false

    /** Rects hidden by hand, in screen coordinates. */
    val manualOcclusionRects: MutableList<Rect> = CopyOnWriteArrayList()
}
