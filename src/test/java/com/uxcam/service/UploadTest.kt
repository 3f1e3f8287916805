/*
 * Robolectric tests of session uploads against a Python stub server. The stub runs as a child
 * process and writes what it receives into a temp directory, one folder per session. Each test
 * points the app's manifest metadata at the stub's port and creates session folders. It then
 * starts UploadService with a command and waits for the service to stop itself with that start id,
 * or checks what work went to the test WorkManager. The tests need python3 and the stub script
 * relative to the working directory.
 */
package com.uxcam.service

import android.content.Intent
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.uxcam.datamodel.RuntimeFlags
import com.uxcam.internals.UploadExecutor
import com.uxcam.internals.UploadTracker
import com.uxcam.upload.worker.SessionUploadWorker
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val received: File = Files.createTempDirectory("received").toFile()
    private lateinit var server: Process

    @Before
    fun startServer() {
        // The stub prints its port as its first line; readLine blocks until it does.
        server = ProcessBuilder("python3", "stubs/upload_server.py", "0", received.path).start()
        pointAt(server.inputStream.bufferedReader().readLine().toInt())
        // Set up before any service runs, so handed-over work lands in the test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        RuntimeFlags.skipShutdownTask = false
    }

    @After
    fun stopServer() {
        server.destroy()
        received.deleteRecursively()
    }

    /** The manifest setting that names the upload server's address. */
    private fun pointAt(port: Int) {
        // Writes into the package info Robolectric serves, so the service reads the stub's address
        // from its metadata.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
            .metaData.putString(UploadExecutor.SERVER_URL_KEY, "http://127.0.0.1:$port")
    }

    private fun session(id: String) = File(UploadExecutor.sessionsDir(app), id).apply {
        mkdirs()
        // Content naming the session lets tests check the exact bytes that arrived.
        resolve("video.mp4").writeText("frames of $id")
        resolve("events.json").writeText("[]")
    }

    private fun start(intent: Intent, startId: Int): UploadService {
        // The loop polls every 20 ms for up to 10 s, since the stop with this start id can come
        // after onStartCommand returns.
        val service = Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, startId).get()
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(service).stopSelfId != startId && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(startId, shadowOf(service).stopSelfId)
        return service
    }

    private fun handedOver(id: String) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploadTracker.WORK_NAME_PREFIX + id).get()

    @Test
    fun uploadCommandSendsWaitingSessionsAndStops() {
        val one = session("one")
        val two = session("two")
        // The command given as an extra uploads both sessions and deletes them locally.
        start(Intent().putExtra("arg_which_service", UploadTracker.COMMAND_UPLOAD), 3)
        assertEquals("frames of one", received.resolve("one/video.mp4").readText())
        assertEquals("[]", received.resolve("two/events.json").readText())
        assertTrue(!one.exists() && !two.exists())

        session("three")
        // The same command given as the intent's action works too, as does one with the retry
        // extra.
        start(Intent(UploadTracker.COMMAND_UPLOAD), 4)
        assertTrue(received.resolve("three/video.mp4").exists())

        session("five")
        start(Intent(UploadTracker.COMMAND_UPLOAD).putExtra("retry", true), 6)
        assertTrue(received.resolve("five/video.mp4").exists())

        session("four")
        // An unknown action stops the service without uploading, leaving the session in place.
        start(Intent("unknown"), 5)
        assertTrue(File(UploadExecutor.sessionsDir(app), "four").exists())
    }

    @Test
    fun unreachableServerKeepsSession() {
        // The socket is closed at once, so nothing listens on the port and the upload fails to
        // connect; the session stays.
        pointAt(ServerSocket(0).use { it.localPort })
        val kept = session("kept")
        start(Intent(UploadTracker.COMMAND_UPLOAD), 1)
        assertTrue(kept.resolve("video.mp4").exists())
    }

    @Test
    fun destroyedServiceHandsTrackedUploadToWorkManager() {
        ServerSocket(0).use { silent ->
            pointAt(silent.localPort)
            session("pending")
            val controller = Robolectric.buildService(UploadService::class.java, Intent(UploadTracker.COMMAND_UPLOAD))
                .create().startCommand(0, 1)
            // accept() returns once the service connects, but the stub never answers, so the
            // upload is still in flight when the service is destroyed.
            silent.accept().use {
                controller.destroy()
                val deadline = System.currentTimeMillis() + 10_000
                while (handedOver("pending").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            }
        }
        assertEquals(1, handedOver("pending").size)

        // With the flag set, destroying the service hands nothing over within 200 ms.
        RuntimeFlags.skipShutdownTask = true
        session("skipped")
        Robolectric.buildService(UploadService::class.java).create().destroy()
        Thread.sleep(200)
        assertTrue(handedOver("skipped").isEmpty())
    }

    @Test
    fun sessionUploadWorkerUploadsNamedSession() {
        // Runs the worker's doWork directly, with the given session id as input.
        fun work(id: String?): ListenableWorker.Result = runBlocking {
            TestListenableWorkerBuilder.from(app, SessionUploadWorker::class.java)
                .setInputData(Data.Builder().putString(SessionUploadWorker.KEY_SESSION_ID, id).build())
                .build().doWork()
        }
        session("worked")
        assertEquals(ListenableWorker.Result.success(), work("worked"))
        assertTrue(received.resolve("worked/video.mp4").exists())
        // A missing or blank id fails the worker instead of uploading.
        assertEquals(ListenableWorker.Result.failure(), work(null))
        assertEquals(ListenableWorker.Result.failure(), work(" "))
    }
}
