/*
 * Handles configuration changes such as rotation once the core module is initialized. It logs the
 * current display rotation and creates the shared ScreenCaptureController if it is missing, then
 * fetches its lifecycle listener. Any exception is logged as a warning rather than thrown back to
 * the system callback.
 */
package com.uxcam

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.view.WindowManager

import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.uxcam.internals.ScreenCaptureController
import com.uxcam.internals.LifecycleListener
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.di.ScreenshotModule

class ConfigurationChangeListener(
    @JvmField val contentProvider: UXCamContentProvider
) : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) {
        try {
            // Only handle configuration changes if core module is initialized
            if (!UXCamContentProvider.coreModuleInitialized) {
                return
            }

            // The non-null assertion throws if the provider has no context; the catch below only
            // logs that.
            val windowManager =
                contentProvider.context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            LogInstrumentation.d("orientation","onConfigurationChanged: ${windowManager.defaultDisplay.rotation}")

            // Lazily create the shared controller
            if (ScreenCaptureController.instance == null) {
                ScreenCaptureController.instance = ScreenCaptureController(
                    ScreenshotModule.getInstance(),
                    ScreenActionModule.getInstance()
                )
            }
            val screenCaptureController = ScreenCaptureController.instance
            val lifecycleListener: LifecycleListener = screenCaptureController!!.getLifecycleListener()
        } catch (e: Exception) {
            LogInstrumentation.w("UXCamContentProvider", "Failed to handle configuration change: ${e.message}")
        }
    }

    override fun onLowMemory() {
        // no-op
    }

}
