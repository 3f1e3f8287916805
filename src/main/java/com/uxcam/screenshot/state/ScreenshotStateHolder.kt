package com.uxcam.screenshot.state

/**
 * Screen state shared by the recording tasks. Orientation is 0 until first stored.
 */
class ScreenshotStateHolder {
    @Volatile
    var orientation = 0

    @Volatile
    var isWaitingToStop = false
}
