package com.uxcam.shared.state

import android.graphics.Rect

/** The rects, in screen coordinates, to keep hidden while a screen transition runs. */
data class TransitionOcclusionSnapshot(val rects: List<Rect>)
