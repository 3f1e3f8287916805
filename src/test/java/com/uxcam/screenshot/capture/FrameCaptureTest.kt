/*
 * Robolectric tests of frame capture and occlusion masking, run in native graphics mode so bitmaps
 * hold real pixels. Each test gets a resumed activity with three full-width rows, each 100 pixels
 * high: a text label, a password field and a red filler view. `occlude` runs the occlusion
 * processor over a white bitmap, so black pixels mark masked areas. `capture` drives the
 * asynchronous capture adapter by pumping the main looper, and in its frames the unmasked filler
 * shows red. Rules and screen state live in the shared screenshot module, so `reset` clears both
 * after each test; other tests cover the bitmap pool, transition snapshots, snapshot validation,
 * pipeline fallback and the scroll velocity gate.
 */
package com.uxcam.screenshot.capture

import android.app.Activity
import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.os.Looper
import android.view.Choreographer
import android.widget.EditText
import android.widget.ScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.OcclusionJsBridge
import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.screenshot.capture.pipelines.LegacyDrawCapturePipeline
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.model.UXCamAITextOcclusion
import com.uxcam.screenshot.model.UXCamOverlay
import com.uxcam.screenshot.viewocclusion.SensitiveViewScanner
import com.uxcam.screenshot.viewocclusion.WebViewOcclusionScanner
import com.uxcam.shared.state.TransitionOcclusionSnapshot
import kotlin.jvm.internal.Ref
import java.time.Duration
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameCaptureTest {
    private val module = ScreenshotModule.getInstance()
    private val processor = OcclusionProcessorFactory.create(FrameCaptureTelemetry())
    private lateinit var activity: Activity
    private lateinit var label: TextView
    private lateinit var password: EditText
    private lateinit var filler: View

    @Before
    fun screen() {
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        activity = controller.get()
        label = TextView(activity).apply { text = "Hello" }
        // The password variation makes the field a sensitive view, masked even with no rule set.
        password = EditText(activity).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        filler = View(activity).apply { setBackgroundColor(Color.RED) }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(label, LinearLayout.LayoutParams(-1, 100))
            addView(password, LinearLayout.LayoutParams(-1, 100))
            addView(filler, LinearLayout.LayoutParams(-1, 100))
        })
        // visible() attaches and lays out the window, so views have sizes and screen positions for
        // the rects.
        controller.start().resume().visible()
    }

    @After
    fun reset() {
        // Both screen names used in rules below; null removes a rule.
        listOf("Activity", "Login").forEach { module.occlusionRulesRepository.setOcclusion(it, null) }
        module.occlusionScreenState.clear()
    }

    /** Occludes a white frame of the screen, [scale] times smaller, as the capture would. */
    private fun occlude(scale: Int = 1, regions: List<Rect> = emptyList(), previous: String? = null): Bitmap {
        val decor = activity.window.decorView
        val provider = SnapshotProviderFactory(processor, SensitiveViewScanner(), module.sensitiveViewRegistry, null, WebViewOcclusionScanner()).create(true)!!
        val request = FrameCaptureRequest(activity, listOf(ViewRootData(decor)), requirements = ResourceRequirements(decor.width, decor.height),
            previousScreenName = previous, occlusionSnapshotProvider = provider)
        // Native rects are taken synchronously on the test thread before the frame is built.
        val snapshot = provider.captureNativeRectsSync(request)
        // Integer division, so an odd screen size loses a pixel at scale 2.
        val bitmap = Bitmap.createBitmap(decor.width / scale, decor.height / scale, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val frame = CapturedFrame(bitmap, FrameMetadata(CaptureMethod.PIXEL_COPY.name), regions, snapshot)
        return runBlocking { processor.processOcclusions(frame, request) }.bitmap
    }

    private fun View.onScreen() = IntArray(2).also { getLocationOnScreen(it) }

    /**
     * Samples the view's centre and divides by scale to land in a smaller bitmap; a view at (0,
     * 200) sized 1080×100 at scale 2 reads pixel (270, 125).
     */
    private fun Bitmap.at(view: View, scale: Int = 1): Int {
        val place = view.onScreen()
        return getPixel((place[0] + view.width / 2) / scale, (place[1] + view.height / 2) / scale)
    }

    @Test
    fun bitmapPoolReusesCapsAndClears() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // The byte cap 3 × 100 × 100 × 4 = 120000 fits exactly three 100×100 ARGB_8888 bitmaps at
        // 4 bytes a pixel.
        val manager = ResourcePoolManager(3L * 100 * 100 * 4, FrameCaptureTelemetry(), app)
        val first = manager.acquireResources(ResourceRequirements(100, 100))
        manager.releaseResources(first)
        // A released bitmap of the same size is handed out again instead of a new one.
        assertSame(first.bitmap, manager.acquireResources(ResourceRequirements(100, 100)).bitmap)
        val held = (1..4).map { manager.acquireResources(ResourceRequirements(100, 100)) }
        // Four are released into room for three, so the pool keeps three and the last one released
        // is recycled.
        held.forEach { manager.releaseResources(it) }
        assertEquals(PoolStats(3, 3L * 100 * 100 * 4, 1, 5), manager.getPoolStats())
        assertTrue(held.last().bitmap.isRecycled)

        // The manager was given the application, and a low-memory trim empties the pool and
        // recycles what it held.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertEquals(0, manager.getPoolStats().pooledBitmaps)
        assertTrue(held[0].bitmap.isRecycled)
        // One bitmap past the byte limit is not kept, even in an empty pool.
        val large = manager.acquireResources(ResourceRequirements(200, 200))
        manager.releaseResources(large)
        assertTrue(large.bitmap.isRecycled)
        manager.releaseResources(manager.acquireResources(ResourceRequirements(100, 100)))
        // release() frees the bitmap put back on the line before, leaving zero pooled bytes.
        manager.release()
        assertEquals(0L, manager.getPoolStats().pooledBytes)
    }

    @Test
    fun passwordFieldIsCoveredAndTheRestUntouched() {
        // With no rules, only the sensitive password field is masked.
        val frame = occlude()
        assertEquals(Color.BLACK, frame.at(password))
        assertEquals(Color.WHITE, frame.at(label))
        assertEquals(Color.WHITE, frame.at(filler))
    }

    @Test
    fun occlusionRules() {
        // A bitmap half the screen's size gets its rects scaled; cross-platform regions are painted.
        val place = filler.onScreen()
        val half = occlude(2, listOf(Rect(place[0], place[1], place[0] + filler.width, place[1] + filler.height)))
        assertEquals(Color.BLACK, half.at(password, 2))
        assertEquals(Color.BLACK, half.at(filler, 2))
        assertEquals(Color.WHITE, half.at(label, 2))

        // The AI-text kind covers visible text and goes on to the other layers.
        module.occlusionRulesRepository.setOcclusion("Activity", UXCamAITextOcclusion())
        val text = occlude()
        assertEquals(Color.BLACK, text.at(label))
        // The filler holds no text, so this rule leaves it white.
        assertEquals(Color.WHITE, text.at(filler))

        // A full-screen rule fills the frame; candidates follow the screen state's names.
        module.occlusionRulesRepository.setOcclusion("Activity", null)
        module.occlusionRulesRepository.setOcclusion("Login", UXCamOverlay())
        // The screen state names both "Activity" and "Login", so the "Login" rule applies and
        // covers the filler.
        module.occlusionScreenState.update("Activity", "Login", null, false)
        assertEquals(Color.BLACK, occlude().at(filler))
        module.occlusionScreenState.clear()
        // With the state cleared, no candidate name has a rule, so the frame stays white.
        assertEquals(Color.WHITE, occlude().at(filler))
        // Passing "Login" as the previous screen name is enough to make its rule a candidate
        // again.
        assertEquals(Color.BLACK, occlude(previous = "Login").at(filler))

        // A secure window masks the label even though the current screen has no rule.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        assertEquals(Color.BLACK, occlude().at(label))
    }

    @Test
    fun transitionSnapshotIsDroppedOnceStale() {
        // The transition snapshot carries one 10×10 rect and can be read right after the state
        // update.
        module.occlusionScreenState.update("B", "A", null, true, TransitionOcclusionSnapshot(listOf(Rect(0, 0, 10, 10))))
        assertNotNull(processor.getTransitionOcclusionSnapshot())
        // By 600 ms later it counts as stale and reads as null.
        Thread.sleep(600)
        assertNull(processor.getTransitionOcclusionSnapshot())
    }

    @Test
    fun validationCountsMissingDetachedAndHiddenViews() {
        // Of ids 5 (nowhere in the tree), 7 (only under a root that is not attached), 8 (GONE) and
        // 9 (visible label), only 9 is sound.
        password.id = 8
        password.visibility = View.GONE
        label.id = 9
        val detachedRoot = LinearLayout(activity).apply { addView(View(activity).apply { id = 7 }) }
        val roots = listOf(ViewRootData(activity.window.decorView), ViewRootData(detachedRoot))
        val rects = listOf(5, 7, 8, 9).map { OcclusionRectSnapshot(it, Rect()) }
        val total = Ref.IntRef()
        val detached = Ref.IntRef()
        val stale = Ref.IntRef()
        val request = FrameCaptureRequest(activity, roots, requirements = ResourceRequirements(1, 1))
        val snapshot = OcclusionSnapshot(listOf(OcclusionRootSnapshot(roots[0], rects)))
        // Runs against a MainScope; the three refs receive the counts.
        ValidateOcclusionSnapshot(snapshot, total, processor, request, detached, stale)(kotlinx.coroutines.MainScope())
        // All four are counted, the three unsound ones split into two detached and one stale, and
        // telemetry records all three as stale snapshots.
        assertEquals(listOf(4, 2, 1), listOf(total.element, detached.element, stale.element))
        assertEquals(3, processor.telemetry.staleSnapshots.get())
    }

    /** Starts a capture as recording does, and idles the main thread until its callback or 5 s. */
    private fun capture(adapter: FrameCaptureAdapter, width: Int = 0, height: Int = 0, on: Activity = activity): Pair<Bitmap?, String?>? {
        var result: Pair<Bitmap?, String?>? = null
        adapter.captureFrameAsync(on, listOf(ViewRootData(on.window.decorView)), width, height) { bitmap, method ->
            assertSame(Looper.getMainLooper().thread, Thread.currentThread())
            result = bitmap to method
        }
        val deadline = System.currentTimeMillis() + 5_000
        while (result == null && System.currentTimeMillis() < deadline) {
            // Robolectric never draws the window, so an invalidate schedules no traversal; a layout
            // request plays the frame that the display would draw.
            on.window.decorView.requestLayout()
            // A 16 ms step stands for one display frame; the short sleep gives the capture's
            // background work time to move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
        }
        return result
    }

    private fun failingAdapter(primary: FrameCapturePipeline, timeoutMs: Long = 2_000L): FrameCaptureAdapter {
        val telemetry = FrameCaptureTelemetry()
        // The given pipeline is primary, with legacy draw as its fallback.
        val selector = CapturePipelineSelector(FrameCaptureDeviceCapabilities(), primary, LegacyDrawCapturePipeline(telemetry))
        // Pool cap 1 shl 25 = 33554432 bytes; the timeout decides when the primary pipeline is
        // given up for the fallback.
        return FrameCaptureAdapter(FrameCaptureOrchestrator(FrameCaptureDeviceCapabilities(), selector,
            ResourcePoolManager(1L shl 25, telemetry), telemetry, OrchestratorConfig(captureTimeoutMs = timeoutMs),
            OcclusionProcessorFactory.create(telemetry)))
    }

    private fun rectJson(view: View): String {
        val place = view.onScreen()
        // Screen coordinates in the JSON shape the web bridge reads.
        return """{"x":${place[0]},"y":${place[1]},"width":${view.width},"height":${view.height}}"""
    }

    @Test
    fun moduleAdapterCapturesScreenWithPixelCopy() {
        val (bitmap, method) = capture(FrameCaptureModule.getInstance().adapter)!!
        assertEquals("PIXEL_COPY", method)
        // A real capture shows the filler's red, while the password field comes back masked.
        assertEquals(Color.RED, bitmap!!.at(filler))
        assertEquals(Color.BLACK, bitmap.at(password))
    }

    @Test
    fun webViewRectsCoverTheNextFrameOnly() {
        // Input that isn't JSON is dropped without throwing.
        OcclusionJsBridge().occludeRectsOnNextFrame("not json")
        OcclusionJsBridge().occludeRectsOnNextFrame("[${rectJson(label)},${rectJson(filler)}]")
        val adapter = FrameCaptureModule.getInstance().adapter
        // The next frame has both rects masked, and the frame after it shows the filler's red
        // again, so the rects are used once.
        val next = capture(adapter)!!.first!!
        assertEquals(listOf(Color.BLACK, Color.BLACK), listOf(next.at(label), next.at(filler)))
        assertEquals(Color.RED, capture(adapter)!!.first!!.at(filler))
    }

    @Test
    fun captureRules() {
        // A failing pipeline, and one that times out, fall back to legacy draw at reduced size.
        val failing = object : FrameCapturePipeline {
            override suspend fun executeCapture(request: FrameCaptureRequest, resources: CaptureResources) =
                Result.failure<CapturedFrame>(IllegalStateException("no copy"))
        }
        // The request asks for 1440×3200, yet the fallback frame is 1080×1920, so the sample
        // points below are scaled by 1080/decor.width and 1920/decor.height.
        val (fallback, method) = capture(failingAdapter(failing), 1440, 3200)!!
        assertEquals("LEGACY_DRAW", method)
        assertEquals(1080 to 1920, fallback!!.width to fallback.height)
        val decor = activity.window.decorView
        val place = filler.onScreen()
        assertEquals(Color.RED, fallback.getPixel((place[0] + filler.width / 2) * 1080 / decor.width,
            (place[1] + filler.height / 2) * 1920 / decor.height))
        val hanging = object : FrameCapturePipeline {
            override suspend fun executeCapture(request: FrameCaptureRequest, resources: CaptureResources): Result<CapturedFrame> = awaitCancellation()
        }
        // A 200 ms timeout cuts off the pipeline that never returns, and legacy draw runs instead.
        assertEquals("LEGACY_DRAW", capture(failingAdapter(hanging, 200))!!.second)

        // Both failing: the window is not laid out, so legacy draw fails too.
        val hidden = Robolectric.buildActivity(Activity::class.java).create().get()
        assertEquals(null to null, capture(failingAdapter(failing), on = hidden))

        // A frame that occlusion can't be drawn on fails the capture instead of going out unmasked.
        val immutable = object : FrameCapturePipeline {
            override suspend fun executeCapture(request: FrameCaptureRequest, resources: CaptureResources) =
                Result.success(CapturedFrame(resources.bitmap.copy(Bitmap.Config.ARGB_8888, false), FrameMetadata("PIXEL_COPY")))
        }
        assertEquals(null to null, capture(failingAdapter(immutable)))

        val released = failingAdapter(failing).apply { release() }
        // A released adapter never calls back, so capture gives up after 5 s and returns null.
        assertNull(capture(released))

        val orchestrator = FrameCaptureModule.getInstance().orchestrator
        assertTrue(orchestrator.getDeviceCapabilities().supportsPixelCopy)
        val request = FrameCaptureRequest(activity, listOf(ViewRootData(activity.window.decorView)), requirements = ResourceRequirements(1, 1))
        // Recommendations for this device name legacy draw as the fallback method.
        assertEquals(CaptureMethod.LEGACY_DRAW, orchestrator.getRecommendations(request).fallbackMethod)
        val frame = capture(FrameCaptureModule.getInstance().adapter)!!.first!!
        val pooled = orchestrator.getResourcePoolStats().pooledBitmaps
        FrameCaptureModule.getInstance().returnBitmapToPool(frame)
        FrameCaptureModule.getInstance().returnBitmapToPool(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // The two returns grow the pool by exactly one bitmap.
        assertEquals(pooled + 1, orchestrator.getResourcePoolStats().pooledBitmaps)
    }

    @Test
    fun velocityGateDropsFramesWhileScrollingFast() {
        // A 100000-pixel child gives the view a long range to scroll through.
        val scroll = ScrollView(activity).apply { addView(View(activity).apply { minimumHeight = 100_000 }) }
        activity.setContentView(scroll)
        // 50 ms of idling lays the new content out before scrolling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val scroller = object : Choreographer.FrameCallback {
            var frames = 0
            override fun doFrame(frameTimeNanos: Long) {
                scroll.scrollBy(0, 200)
                // Reposts itself, so the view scrolls 200 pixels on each frame until 2000 frames
                // have run.
                if (++frames < 2_000) Choreographer.getInstance().postFrameCallback(this)
            }
        }
        // Frames come only as the clock advances, as a display's vsync does.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        Choreographer.getInstance().postFrameCallback(scroller)
        val telemetry = FrameCaptureModule.getInstance().telemetry
        val dropped = telemetry.droppedFrames.get()
        // The capture still comes through while scrolling, and the drop count shows frames were
        // skipped on the way.
        assertEquals("PIXEL_COPY", capture(FrameCaptureModule.getInstance().adapter)!!.second)
        // Keeps the callback from posting itself again.
        scroller.frames = 2_000
        assertTrue(telemetry.droppedFrames.get() > dropped)
    }
}
