package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect

enum class CaptureMethod {
    PIXEL_COPY,
    LEGACY_DRAW,
}

/** The bitmap that a capture draws into, with its canvas. */
data class CaptureResources(
    val bitmap: Bitmap,
    val canvas: Canvas,
    val temporaryBuffers: List<Any>,
)

/** [captureMethod] is a [CaptureMethod]'s name. */
data class FrameMetadata(val captureMethod: String)

/**
 * A captured frame. [occlusionRegions] are the cross-platform regions to cover, in screen
 * coordinates. Once [ownershipTransferred], the bitmap is the caller's.
 */
data class CapturedFrame(
    val bitmap: Bitmap,
    val metadata: FrameMetadata,
    val occlusionRegions: List<Rect> = emptyList(),
    val occlusionSnapshot: OcclusionSnapshot? = null,
    val occlusionApplied: Boolean = false,
    val occlusionTimeMs: Long = 0L,
    val ownershipTransferred: Boolean = false,
) {
    fun withOwnershipTransferred() = copy(ownershipTransferred = true)
}
