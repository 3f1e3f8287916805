package com.uxcam.screenshot.occlusion

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.widget.TextView
import com.uxcam.screenshot.model.FullScreenOcclusion
import com.uxcam.screenshot.viewocclusion.viewsUnder
import com.uxcam.screenshot.viewocclusion.visibleRectOnScreen
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The full-screen occlusion rules, by screen name. */
class OcclusionRulesRepository {
    private val rules = ConcurrentHashMap<String, FullScreenOcclusion>()

    fun setOcclusion(screenName: String, occlusion: FullScreenOcclusion?) {
        if (occlusion == null) rules.remove(screenName) else rules[screenName] = occlusion
    }

    fun occlusionFor(screenName: String): FullScreenOcclusion? = rules[screenName]
}

/** The rects of Compose content to hide, in screen coordinates. */
class ComposeOcclusionRepository {
    val rects: MutableList<Rect> = CopyOnWriteArrayList()
}

/** Handed on to the snapshot provider with the other occlusion sources. */
class OcclusionDecisionRepository

/** Covers the visible text of a screen. */
class TextOcclusionEngine {
    fun occludeText(canvas: Canvas, activity: Activity, paint: Paint) {
        viewsUnder(activity.window.decorView)
            .filter { it is TextView && !it.text.isNullOrEmpty() }
            .forEach { view -> visibleRectOnScreen(view)?.let { canvas.drawRect(it, paint) } }
    }
}
