package com.uxcam.screenshot.capture

import com.uxcam.screenshot.di.ScreenshotModule

class OcclusionProcessorFactory {
    companion object {
        /**
         * All dependencies except telemetry and config are read from the ScreenshotModule instance
         * on each call.
         */
        fun create(telemetry: FrameCaptureTelemetry, config: OcclusionConfig = OcclusionConfig()): OcclusionProcessor {
            val sm = ScreenshotModule.getInstance()
            return OcclusionProcessor(sm.sensitiveViewRegistry, sm.composeOcclusionRepository, sm.screenshotStateHolder, sm.occlusionRulesRepository, sm.textOcclusionEngine, telemetry, config)
        }
    }
}
