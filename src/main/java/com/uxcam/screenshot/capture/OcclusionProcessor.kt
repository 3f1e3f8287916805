/*
 * Blacks out sensitive content on captured frames. processOcclusions passes the frame, the
 * request, this processor and the provider's latched snapshot to ProcessOcclusions. The apply
 * methods each fill opaque black rects, and the canvas from applyRotationForDimensionMismatch maps
 * screen rects onto bitmap pixels. The rects come from the registry or a latched snapshot,
 * transition state, cross-platform regions, manual rects, Compose, WebViews, the secure-window
 * flag and the keyboard insets.
 */
package com.uxcam.screenshot.capture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.model.FullScreenOcclusion
import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.occlusion.ComposeOcclusionRepository
import com.uxcam.screenshot.occlusion.OcclusionRulesRepository
import com.uxcam.screenshot.occlusion.TextOcclusionEngine
import com.uxcam.screenshot.state.ScreenshotStateHolder
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistry
import com.uxcam.screenshot.viewocclusion.visibleRectOnScreen
import com.uxcam.shared.state.TransitionOcclusionSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref

/**
 * Paints the occlusion layers of a captured frame onto its bitmap, in the order that
 * [ProcessOcclusions] gives. Every rect is in screen coordinates; the canvas maps them to the
 * bitmap's pixels.
 */
class OcclusionProcessor(
    val sensitiveViewRegistry: SensitiveViewRegistry,
    private val composeRepository: ComposeOcclusionRepository,
    private val screenshotStateHolder: ScreenshotStateHolder,
    private val rulesRepository: OcclusionRulesRepository,
    private val textEngine: TextOcclusionEngine,
    val telemetry: FrameCaptureTelemetry,
    val config: OcclusionConfig,
) {
    /**
     * Every occlusion fill here uses this one solid black paint.
     */
    private val paint = Paint().apply {
        color = Color.BLACK
        style = Paint.Style.FILL
    }

    suspend fun processOcclusions(frame: CapturedFrame, request: FrameCaptureRequest): CapturedFrame =
        coroutineScope {
            // The latched snapshot is read once, at call time; with no provider it is null.
            ProcessOcclusions(request, this@OcclusionProcessor, frame, request.occlusionSnapshotProvider?.latchedSnapshot)(this)
        }

    /**
     * Blank counts as absent: (" ", "Home") gives "Home", and two blanks or nulls give null.
     */
    fun firstNonBlank(first: String?, second: String?): String? =
        first?.takeIf { it.isNotBlank() } ?: second?.takeIf { it.isNotBlank() }

    internal suspend fun validateOcclusionSnapshot(snapshot: OcclusionSnapshot, request: FrameCaptureRequest) {
        // The Ref holders let the validation block raise the three counts, which are read only
        // after coroutineScope has waited for all its children.
        val total = Ref.IntRef()
        val detached = Ref.IntRef()
        val stale = Ref.IntRef()
        coroutineScope { ValidateOcclusionSnapshot(snapshot, total, this@OcclusionProcessor, request, detached, stale)(this) }
        telemetry.recordSnapshotValidation(total.element, detached.element, stale.element)
    }

    /**
     * Searches the roots in order and returns the first match, so the same id in a later root is
     * never found.
     */
    fun findViewById(viewId: Int, viewRoots: List<ViewRootData>): View? =
        viewRoots.firstNotNullOfOrNull { it.view.findViewById(viewId) }

    fun buildRectSnapshot(view: View, root: ViewRootData): OcclusionRectSnapshot? =
        visibleRectOnScreen(view)?.let { OcclusionRectSnapshot(view.id, it) }

    /**
     * A canvas on the frame's bitmap that maps screen coordinates to its pixels: scaled when the
     * bitmap is smaller than the snapshot's content, and turned when the content is the bitmap
     * turned by 90°. Without a content size, screen and bitmap are taken to match.
     */
    fun applyRotationForDimensionMismatch(frame: CapturedFrame, snapshot: OcclusionSnapshot?): Canvas {
        val bitmap = frame.bitmap
        val canvas = Canvas(bitmap)
        val width = snapshot?.contentWidth ?: 0f
        val height = snapshot?.contentHeight ?: 0f
        if (width <= 0f || height <= 0f) return canvas
        // Orientation differs when one side is landscape and the other portrait, and a square
        // content never counts as turned. Example: content 1080x1920 on a 960x540 bitmap scales by
        // 540/1080 = 0.5 and 960/1920 = 0.5, rotates 90° and shifts right by 960, so screen (0,0)
        // lands at bitmap (960,0) and screen (0,1920) at (0,0).
        if ((width > height) != (bitmap.width > bitmap.height) && width != height) {
            canvas.translate(bitmap.width.toFloat(), 0f)
            canvas.rotate(90f)
            canvas.scale(bitmap.height / width, bitmap.width / height)
        } else {
            // Same orientation gives a plain scale, e.g. content 1080x1920 on a 540x960 bitmap
            // scales 0.5 on each axis.
            canvas.scale(bitmap.width / width, bitmap.height / height)
        }
        return canvas
    }

    fun getFullScreenOcclusion(screenName: String): FullScreenOcclusion? = rulesRepository.occlusionFor(screenName)

    fun applyFullScreenOcclusion(canvas: Canvas, bitmap: Bitmap, occlusion: FullScreenOcclusion, activity: Activity) {
        // AI text occlusion draws through the text engine on the mapped canvas; any other
        // full-screen rule fills a fresh, unmapped canvas, so every pixel is covered whatever the
        // scaling.
        if (occlusion is UXCamAITextOcclusion) textEngine.occludeText(canvas, activity, paint)
        else Canvas(bitmap).drawPaint(paint)
    }

    fun applyRegistryOcclusions(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame,
        snapshot: OcclusionSnapshot?,
        fallbackScreenName: String,
    ) {
        // A latched snapshot wins; without one, the registry is collected now into a fresh list.
        val roots = snapshot?.roots
            ?: mutableListOf<OcclusionRootSnapshot>().also { CollectRegistrySnapshots(request, this, it)(CoroutineScope(EmptyCoroutineContext)) }
        roots.forEach { root -> draw(canvas, root.rects.map { it.rect }) }
    }

    internal fun getTransitionOcclusionSnapshot(): TransitionOcclusionSnapshot? =
        ScreenshotModule.getInstance().occlusionScreenState.current().transitionOcclusionSnapshot

    internal fun applyTransitionOcclusions(
        canvas: Canvas,
        request: FrameCaptureRequest,
        frame: CapturedFrame,
        transition: TransitionOcclusionSnapshot,
    ) = draw(canvas, transition.rects)

    fun applyCrossPlatformOcclusions(canvas: Canvas, request: FrameCaptureRequest, frame: CapturedFrame) =
        draw(canvas, frame.occlusionRegions)

    fun applyLegacyManualOcclusions(canvas: Canvas, request: FrameCaptureRequest, frame: CapturedFrame) =
        draw(canvas, screenshotStateHolder.manualOcclusionRects)

    fun applyComposeOcclusions(canvas: Canvas, request: FrameCaptureRequest, frame: CapturedFrame) =
        draw(canvas, composeRepository.rects)

    fun applyWebViewOcclusions(canvas: Canvas, request: FrameCaptureRequest, frame: CapturedFrame, snapshot: OcclusionSnapshot?) =
        draw(canvas, snapshot?.webViewRects.orEmpty().map { it.rect })

    /** A window that asks to be kept out of screenshots is covered whole. */
    fun applySecureWindowOcclusion(canvas: Canvas, request: FrameCaptureRequest) {
        // FLAG_SECURE is tested bitwise against the window's flags; drawPaint then fills the whole
        // clip, whatever the transform.
        if (request.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) {
            canvas.drawPaint(paint)
        }
    }

    /** Covers the keyboard's area while it shows. */
    fun applyKeyboardOverlayInsets(canvas: Canvas, request: FrameCaptureRequest, frame: CapturedFrame) {
        // WindowInsets.Type and isVisible need API 30, so older devices skip the keyboard cover.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val decorView = request.activity.window.decorView
        val insets = decorView.rootWindowInsets ?: return
        if (!insets.isVisible(WindowInsets.Type.ime())) return
        // The rect spans the decor view's width and its bottom keyboardHeight pixels; e.g. a decor
        // view at (0,0), 2400 high, with a 900 px keyboard covers y 1500 to 2400.
        val keyboardHeight = insets.getInsets(WindowInsets.Type.ime()).bottom
        val onScreen = IntArray(2).also { decorView.getLocationOnScreen(it) }
        val bottom = onScreen[1] + decorView.height
        draw(canvas, listOf(Rect(onScreen[0], bottom - keyboardHeight, onScreen[0] + decorView.width, bottom)))
    }

    /**
     * Copies the frame, bitmap and ownership included, changing only the two occlusion result
     * fields.
     */
    fun createProcessedFrame(frame: CapturedFrame, occlusionTimeMs: Long, occlusionApplied: Boolean): CapturedFrame =
        frame.copy(occlusionApplied = occlusionApplied, occlusionTimeMs = occlusionTimeMs)

    /**
     * Each rect is drawn through the canvas's transform, so screen coordinates become bitmap
     * pixels.
     */
    private fun draw(canvas: Canvas, rects: List<Rect>) {
        rects.forEach { canvas.drawRect(it, paint) }
    }
}
