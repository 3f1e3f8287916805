/*
 * Robolectric tests of how the recording library starts in a process. Each test sets up its
 * content provider as the platform would before the app starts. It then launches activities, sends
 * configuration changes or runs the orientation, encode and session-flag callbacks directly, and
 * checks the shared singleton state they change. The tracker, screenshot state holder, capture
 * controller and runtime flags are process-wide, so `newProcess` resets them before each test. Any
 * further such field a test changes must be reset there too, or results depend on test order.
 */
package com.uxcam

import android.app.Activity
import android.content.res.Configuration
import com.uxcam.datamodel.RuntimeFlags
import com.uxcam.internals.ActivityTracker
import com.uxcam.internals.ConfigProvider
import com.uxcam.internals.LifecycleListener
import com.uxcam.internals.ScreenCaptureController
import com.uxcam.internals.ScreenSession
import com.uxcam.internals.screenaction.ComposerReflectionCache
import com.uxcam.internals.screenaction.LazyHolder
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.start.ProcessLifecycleInitializer
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class RecordingStartTest {
    private val tracker = ActivityTracker.getInstance()
    private val holder = ScreenshotModule.getInstance().screenshotStateHolder

    @Before
    fun newProcess() {
        // Cleared so the next launch counts as the first one in this process.
        UXCamContentProvider.coreModuleInitialized = false
        ScreenCaptureController.instance = null
        tracker.startTime = 0L
        holder.orientation = 0
        holder.isWaitingToStop = false
        RuntimeFlags.orientationCheckEnabled = true
        // Android creates the provider that the manifest declares before the app starts.
        Robolectric.setupContentProvider(UXCamContentProvider::class.java)
    }

    /**
     * setup() creates, starts, resumes and shows the activity, so lifecycle callbacks fire as on a
     * device.
     */
    private fun launch(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The application passes a default configuration to its registered component callbacks.
     */
    private fun changeConfiguration() =
        RuntimeEnvironment.getApplication().onConfigurationChanged(Configuration())

    @Test
    fun firstActivityInitializesCoreModuleAndSetsStartTime() {
        val first = launch()
        assertTrue(UXCamContentProvider.coreModuleInitialized)
        val startTime = tracker.startTime
        assertTrue(startTime > 0)
        assertSame(first, Util.getCurrentContext())
        // The pause means a start time taken again on the second launch would differ, so the
        // equality below shows the first one is kept.
        Thread.sleep(5)
        val second = launch()
        assertEquals(startTime, tracker.startTime)
        assertSame(second, Util.getCurrentContext())
    }

    @Test
    fun configurationChangeCreatesControllerOnlyAfterInitialization() {
        // Before any activity has initialized the core module, a configuration change creates no
        // controller.
        changeConfiguration()
        assertNull(ScreenCaptureController.instance)
        launch()
        changeConfiguration()
        val controller = ScreenCaptureController.instance
        assertNotNull(controller)
        assertSame(ScreenshotModule.getInstance(), controller!!.screenshotModule)
        changeConfiguration()
        assertSame(controller, ScreenCaptureController.instance)
    }

    @Test
    fun orientationChangeIsStoredAndLoggedOnce() {
        val activity = launch()
        val recorder = ScreenRecorder()
        // Both runs here are skipped, one while stopping is pending and one with the check
        // disabled, so the orientation keeps its reset value of 0 and nothing is logged.
        holder.isWaitingToStop = true
        OrientationCheckTask(recorder).run()
        RuntimeFlags.orientationCheckEnabled = false
        holder.isWaitingToStop = false
        OrientationCheckTask(recorder).run()
        assertEquals(0, holder.orientation)
        assertTrue(recorder.eventLogger.events.isEmpty())

        RuntimeFlags.orientationCheckEnabled = true
        OrientationCheckTask(recorder).run()
        // The second run sees no change from the stored orientation, so only the first logs an
        // event.
        OrientationCheckTask(recorder).run()
        assertEquals(activity.resources.configuration.orientation, holder.orientation)
        assertEquals(listOf(10), recorder.eventLogger.events.map { it.type })
    }

    @Test
    fun encodeListenersWriteOutcomeIntoRecorder() {
        val recorder = ScreenRecorder().apply { encoding = true; encodeLatch = CountDownLatch(1) }
        // Blocks on the latch; the join's 2 s bound turns a missing countDown into a failure
        // instead of a hang.
        val waiter = thread { recorder.encodeLatch.await() }
        RecordingEncodeListener(recorder).onEncodeComplete(File("session.mp4"))
        waiter.join(2000)
        assertFalse(waiter.isAlive)
        assertTrue(recorder.encodingComplete)
        assertFalse(recorder.encoding)
        assertEquals(File("session.mp4"), recorder.outputFile)

        val failing = ScreenRecorder().apply { encoding = true; encodeLatch = CountDownLatch(1) }
        // On error the latch is still counted down, so waiters are released even though encoding
        // did not complete.
        ScreenRecordingEncodeListener(failing).onEncodeError(IllegalStateException("codec"))
        assertFalse(failing.encoding)
        assertFalse(failing.encodingComplete)
        assertEquals(0, failing.encodeLatch.count)
    }

    @Test
    fun sessionFlagUpdaterMirrorsRealChanges() {
        val session = ScreenSession(ScreenSession.FlagState())
        SessionFlagUpdater(true)(session)
        assertTrue(session.isEnabled.get() && session.flagState!!.isEnabled.get())
        // Changed behind the session's back; a second enable is no real change for the session, so
        // the flag state is not written again.
        session.flagState!!.isEnabled.set(false)
        SessionFlagUpdater(true)(session)
        assertFalse(session.flagState!!.isEnabled.get())
        SessionFlagUpdater(false)(session)
        assertFalse(session.isEnabled.get())
        // A null session is accepted without throwing.
        SessionFlagUpdater(false)(null)
    }

    @Test
    fun processObserversAndComposeLookup() {
        val observer = object : LifecycleListener {}
        ProcessLifecycleInitializer.registerObserver(observer)
        assertTrue(observer in ConfigProvider.getInstance().processLifecycleObservers)

        // The lazily built cache makes its reflected composition fields accessible.
        val cache = LazyHolder.lazyInstance.value as ComposerReflectionCache
        assertTrue(cache.compositionRefField.isAccessible && cache.composersField.isAccessible)
    }
}
