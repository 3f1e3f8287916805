package com.uxcam

import android.graphics.Rect
import com.uxcam.screenshot.capture.CrossPlatformOcclusionBridge
import org.json.JSONArray

object UXCam {
    /**
     * Queues rectangles to cover in the next captured frame only. Each is an object with "x",
     * "y", "width" and "height" in screen pixels.
     */
    @JvmStatic
    fun occludeRectsOnNextFrame(rects: JSONArray) {
        val regions = (0 until rects.length()).map {
            val rect = rects.getJSONObject(it)
            val x = rect.getInt("x")
            val y = rect.getInt("y")
            Rect(x, y, x + rect.getInt("width"), y + rect.getInt("height"))
        }
        CrossPlatformOcclusionBridge.queueForNextFrame(regions)
    }
}
