package com.uxcam.internals

import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.di.ScreenshotModule

/**
 * The one shared screen capture controller, over the screenshot and screen-action modules.
 */
class ScreenCaptureController(
    val screenshotModule: ScreenshotModule,
    val screenActionModule: ScreenActionModule,
) : LifecycleListener {

    fun getLifecycleListener(): LifecycleListener = this

    companion object {
        @Volatile
        var instance: ScreenCaptureController? = null
    }
}
