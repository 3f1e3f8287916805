/*
 * Runs the app's main features under Robolectric in one test and prints what a user would see at
 * each step. A trip push goes through the notification extension, and the posted notification's
 * title and text are printed. Favorites are pushed to the two widget sizes through the React
 * Native bridge, and the visible texts of each row are printed. A frame of a live activity is
 * captured, then a recorded session is handed to the upload service. Each step waits for its
 * asynchronous work by idling the main looper or polling with a deadline.
 */
package example

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import com.landavik.passengerapps.NotificationServiceExtension
import com.landavik.passengerapps.R
import com.landavik.passengerapps.widget.QuickBookWidgetProvider
import com.landavik.passengerapps.widget.QuickBookWidgetProviderMedium
import com.landavik.passengerapps.widget.WidgetBridgeModule
import com.landavik.passengerapps.widget.WidgetBridgePackage
import com.onesignal.core.internal.time.impl.Time
import com.uxcam.UXCamContentProvider
import com.uxcam.internals.UploadExecutor
import com.uxcam.internals.UploadTracker
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.service.UploadService
import com.onesignal.notifications.internal.NotificationReceivedEvent
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URL
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The README's start example: each part started by its host, printing what a person would see. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // OneSignal hands a live trip push to the extension that the manifest names.
        val live = JSONObject().put("event", "update").put("event_updates", JSONObject().put("data",
            JSONObject().put("status", "underway").put("etaSeconds", 240).put("driverName", "Eva")
                .put("pickup", JSONObject().put("streetName", "Storgatan").put("streetNumber", "5"))))
        val custom = JSONObject().put("i", "1").put("a", JSONObject().put("live_notification", live))
        NotificationServiceExtension().onNotificationReceived(NotificationReceivedEvent(app,
            com.onesignal.notifications.internal.Notification(JSONObject().put("custom", "$custom"), Time())))
        // Robolectric returns null when nothing was posted under id 1001, so the next line would
        // then throw.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        println("Notification: ${shown.extras.getString(Notification.EXTRA_TITLE)} | " +
            "${shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)}".replace("\n", " | "))

        // The launcher places both widgets; React Native calls the bridge from JS.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val small = widgets.createWidget(QuickBookWidgetProvider::class.java, R.layout.widget_quick_book_small)
        val medium = widgets.createWidget(QuickBookWidgetProviderMedium::class.java, R.layout.widget_quick_book_medium)
        // Takes the package's first module and casts it; a different first module throws
        // ClassCastException. The empty resolve and reject lambdas ignore the promise result.
        val module = WidgetBridgePackage().createNativeModules(BridgeReactContext(app))[0] as WidgetBridgeModule
        module.setWidgetFavoriteSnapshot("""{"home":{"favoriteType":"home","title":"Storgatan 5","subtitle":"Malmö"},
            "work":{"favoriteType":"work","title":"Office"}}""", PromiseImpl({}, {}))
        // Runs any work queued on the main looper so that widget updates are applied before the
        // views are read below.
        ShadowLooper.idleMainLooper()
        for ((name, id) in listOf("small" to small, "medium" to medium)) {
            val view = widgets.getViewFor(id)
            for (row in listOf(R.id.row_home, R.id.row_work)) {
                println("Widget $name: " + texts(view.findViewById(row)!!).joinToString(" | "))
            }
        }

        // Android creates the recording library's provider, then the app shows an activity that
        // recording captures.
        Robolectric.setupContentProvider(UXCamContentProvider::class.java)
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        var captured: String? = null
        // The callback may run on a later frame, and its bitmap may be null, which prints as
        // "nullxnull".
        FrameCaptureModule.getInstance().adapter.captureFrameAsync(activity, listOf(ViewRootData(activity.window.decorView))) { bitmap, method ->
            captured = "Captured frame: $method ${bitmap?.width}x${bitmap?.height}"
        }
        val deadline = System.currentTimeMillis() + 5_000
        while (captured == null && System.currentTimeMillis() < deadline) {
            activity.window.decorView.requestLayout() // the frame that the display would draw
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
            Thread.sleep(2)
        }
        println(captured)

        // Recording left a session on the device; Android starts the upload service with its
        // command. The upload server stand-in listens where the manifest's setting points, unless
        // one already runs there.
        val server = URL(app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData.getString(UploadExecutor.SERVER_URL_KEY)!!)
        val storage = File("target/uploads").apply { deleteRecursively() }
        // A successful connection means a server already listens at that address, so no process is
        // started. Otherwise the Python script is launched with the port and the storage path, and
        // the test blocks until it prints its first line.
        val standIn = if (runCatching { Socket(server.host, server.port).close() }.isSuccess) null else try {
            ProcessBuilder("python3", "stubs/upload_server.py", "${server.port}", storage.path).start()
                .also { it.inputStream.bufferedReader().readLine() } // its port, once it listens
        } catch (e: IOException) {
            // Reached when python3 cannot be started; the upload then has nowhere to go.
            println("Upload server stand-in not started: ${e.message}")
            null
        }
        val id = "session-1"
        // Writes a session directory with two files, which the service should find and upload.
        File(UploadExecutor.sessionsDir(app), id).apply {
            mkdirs()
            resolve("video.mp4").writeText("frames")
            resolve("events.json").writeText("[]")
        }
        val service = Robolectric.buildService(UploadService::class.java, Intent(UploadTracker.COMMAND_UPLOAD))
            .create().startCommand(0, 1).get()
        val until = System.currentTimeMillis() + 10_000
        // Start id 1 matches startCommand(0, 1), so the wait ends once the service stops itself
        // for this command, or after 10 s.
        while (shadowOf(service).stopSelfId != 1 && System.currentTimeMillis() < until) Thread.sleep(20)
        standIn?.destroy()
        val waiting = UploadExecutor.waitingSessions(app)
        // The branches are checked in order, so a session still waiting is reported as failed even
        // if a server was running. For example, a launched script that stored both files prints "2
        // files on the server".
        println(when {
            id in waiting -> "Session $id not uploaded: the upload server at $server can't be reached or refused it"
            standIn == null -> "Uploaded session: $id (accepted by the server already running at $server)"
            else -> "Uploaded session: $id (${storage.resolve(id).list()?.size ?: 0} files on the server)"
        })
        println("Sessions waiting on the device: ${waiting.size}")
    }

    /**
     * Walks the view tree depth first and skips any view that isn't VISIBLE, along with its
     * children. A row whose subtitle view is hidden therefore yields only its title.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
