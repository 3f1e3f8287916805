/*
 * Builds an OcclusionProcessor from the repositories and state holder held by the ScreenshotModule
 * singleton, so callers pass only telemetry and, optionally, a config that defaults to a new
 * OcclusionConfig.
 */
package com.uxcam.screenshot.capture

import com.uxcam.screenshot.di.ScreenshotModule

class OcclusionProcessorFactory {
    companion object {
        fun create(telemetry: FrameCaptureTelemetry, config: OcclusionConfig = OcclusionConfig()): OcclusionProcessor {
            val screenshotModule = ScreenshotModule.getInstance()
            return OcclusionProcessor(screenshotModule.sensitiveViewRegistry, screenshotModule.composeOcclusionRepository, screenshotModule.screenshotStateHolder, screenshotModule.occlusionRulesRepository, screenshotModule.textOcclusionEngine, telemetry, config)
        }
    }
}
