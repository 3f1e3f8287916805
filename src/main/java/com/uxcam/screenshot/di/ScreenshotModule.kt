/*
 * Creates each screenshot part once, on the first getInstance call, and gives the same instances
 * to every caller. FrameCaptureModule's orchestrator takes its sensitive-view scanner and registry
 * from here, so views registered in this registry are the ones the capture sees.
 */
package com.uxcam.screenshot.di

import com.uxcam.screenshot.occlusion.ComposeOcclusionRepository
import com.uxcam.screenshot.occlusion.OcclusionRulesRepository
import com.uxcam.screenshot.occlusion.TextOcclusionEngine
import com.uxcam.screenshot.state.ScreenshotStateHolder
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistry
import com.uxcam.screenshot.viewocclusion.SensitiveViewScanner
import com.uxcam.shared.state.OcclusionScreenState

/**
 * Process-wide holder of the screenshot parts, one of each.
 */
class ScreenshotModule private constructor() {
    val screenshotStateHolder = ScreenshotStateHolder()
    val sensitiveViewRegistry = SensitiveViewRegistry()
    val sensitiveViewScanner = SensitiveViewScanner()
    val composeOcclusionRepository = ComposeOcclusionRepository()
    val occlusionRulesRepository = OcclusionRulesRepository()
    val textOcclusionEngine = TextOcclusionEngine()
    internal val occlusionScreenState = OcclusionScreenState()

    companion object {
        // A default lazy is synchronized, so concurrent first calls still create only one module.
        private val module by lazy { ScreenshotModule() }

        @JvmStatic
        fun getInstance(): ScreenshotModule = module
    }
}
