package com.uxcam.screenshot.capture

import java.util.concurrent.ConcurrentHashMap

data class OcclusionConfig(
    val enableOcclusionValidation: Boolean = true,
    val enableKeyboardOverlay: Boolean = true,
)

/** Named switches of frame capture; each is off unless set. */
object FrameCaptureFeatureFlags {
    private val enabled = ConcurrentHashMap<String, Boolean>()

    fun isEnabled(name: String): Boolean = enabled[name] ?: false

    fun setEnabled(name: String, value: Boolean) {
        enabled[name] = value
    }
}
