package com.uxcam.screenshot.di

import com.uxcam.screenshot.state.ScreenshotStateHolder

/**
 * Process-wide holder of the screenshot parts, one of each.
 */
class ScreenshotModule private constructor() {
    val screenshotStateHolder = ScreenshotStateHolder()

    companion object {
        private val module by lazy { ScreenshotModule() }

        @JvmStatic
        fun getInstance(): ScreenshotModule = module
    }
}
