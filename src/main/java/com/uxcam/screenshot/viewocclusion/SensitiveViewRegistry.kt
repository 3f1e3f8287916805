package com.uxcam.screenshot.viewocclusion

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import java.util.Collections
import java.util.WeakHashMap

/** A window's root view, by which the registry groups its views. */
data class ViewRoot(val rootView: View)

/** The views to hide in captured frames, held weakly. */
class SensitiveViewRegistry {
    private val views = Collections.newSetFromMap(WeakHashMap<View, Boolean>())

    @Synchronized
    fun register(view: View) {
        views.add(view)
    }

    /** The registered views under [root]'s window. */
    @Synchronized
    fun allOccludedViews(root: ViewRoot): List<View> = views.filter { it.rootView === root.rootView }
}

/** [view] and every view under it. */
internal fun viewsUnder(view: View): List<View> =
    if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { viewsUnder(view.getChildAt(it)) }
    else listOf(view)

/** The part of [view] that shows, in screen coordinates; null when it is hidden or empty. */
internal fun visibleRectOnScreen(view: View): Rect? {
    val rect = Rect()
    if (!view.isShown || !view.getGlobalVisibleRect(rect) || rect.isEmpty) return null
    val rootOnScreen = IntArray(2)
    view.rootView.getLocationOnScreen(rootOnScreen)
    rect.offset(rootOnScreen[0], rootOnScreen[1])
    return rect
}
