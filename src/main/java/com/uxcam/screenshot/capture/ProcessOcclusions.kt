/*
 * Draws every occlusion layer onto a captured frame and returns a processed frame with the
 * measured time. It first resolves up to three distinct screen names and checks them for a
 * full-screen occlusion. Otherwise it draws registry, transition, cross-platform, legacy manual,
 * Compose, flagged WebView, secure-window and optional keyboard layers, in that order, onto the
 * canvas from applyRotationForDimensionMismatch. Any exception returns the input frame unchanged.
 */
package com.uxcam.screenshot.capture

import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.model.UXCamAITextOcclusion
import kotlinx.coroutines.CoroutineScope

internal class ProcessOcclusions(private val request: FrameCaptureRequest, private val processor: OcclusionProcessor, private val frame: CapturedFrame, private val latchedSnapshot: OcclusionSnapshot?) {
    suspend operator fun invoke(scope: CoroutineScope): CapturedFrame {
        // Uses the screen tag if one is set, otherwise the activity's simple class name; this name
        // is also what the registry layer receives.
        val fallbackScreenName = request.screenTagName ?: request.activity::class.java.simpleName
        // A failure reading the shared screen state counts as no state, so only the names carried
        // by the request are used.
        val occlusionScreenState = try {
            ScreenshotModule.getInstance().occlusionScreenState.current()
        } catch (_: Exception) {
            null
        }
        val resolvedOcclusionScreenName = processor.firstNonBlank(occlusionScreenState?.screenName, request.occlusionScreenName)
        val resolvedPreviousScreenName = processor.firstNonBlank(occlusionScreenState?.previousScreenName, request.previousScreenName)
        // Names are ordered current, fallback, previous, with blanks and repeats dropped; for
        // example, current "Checkout", fallback "MainActivity" and previous "Checkout" give
        // [Checkout, MainActivity].
        val occlusionScreenNames = listOfNotNull(if (resolvedOcclusionScreenName != null && !resolvedOcclusionScreenName.isBlank()) resolvedOcclusionScreenName else null, if (!fallbackScreenName.isBlank() && fallbackScreenName != resolvedOcclusionScreenName) fallbackScreenName else null, if (resolvedPreviousScreenName != null && !resolvedPreviousScreenName.isBlank() && resolvedPreviousScreenName != resolvedOcclusionScreenName && resolvedPreviousScreenName != fallbackScreenName) resolvedPreviousScreenName else null).distinct()
        val occlusionTimer = processor.telemetry.startCaptureTimer()
        return try {
            val frameSnapshot = frame.occlusionSnapshot
            // Validation runs only when enabled and the frame carries its own snapshot, and it
            // happens before any drawing.
            if (processor.config.enableOcclusionValidation && frameSnapshot != null) {
                processor.validateOcclusionSnapshot(frameSnapshot, request)
            }
            // A latched snapshot, when given, takes precedence over the frame's own for the
            // rotation, registry and WebView layers.
            val occlusionSnapshot = latchedSnapshot ?: frame.occlusionSnapshot
            val rotatedCanvas = processor.applyRotationForDimensionMismatch(frame, occlusionSnapshot)
            // The first name with a full-screen occlusion decides the outcome: a non-AI-text
            // occlusion returns with only that layer drawn, while an AI text occlusion stops the
            // search and lets the remaining layers run.
            for (screenName in occlusionScreenNames) {
                val fullScreenOcclusion = processor.getFullScreenOcclusion(screenName)
                if (fullScreenOcclusion != null) {
                    processor.applyFullScreenOcclusion(rotatedCanvas, frame.bitmap, fullScreenOcclusion, request.activity)
                    if (fullScreenOcclusion !is UXCamAITextOcclusion) {
                        val fullScreenOcclusionTime = occlusionTimer.stop()
                        return processor.createProcessedFrame(frame, fullScreenOcclusionTime, true)
                    } else {
                        break
                    }
                }
            }
            processor.applyRegistryOcclusions(rotatedCanvas, request, frame, occlusionSnapshot, fallbackScreenName)
            val transitionOcclusionSnapshot = processor.getTransitionOcclusionSnapshot()
            if (transitionOcclusionSnapshot != null) {
                processor.applyTransitionOcclusions(rotatedCanvas, request, frame, transitionOcclusionSnapshot)
            }
            processor.applyCrossPlatformOcclusions(rotatedCanvas, request, frame)
            processor.applyLegacyManualOcclusions(rotatedCanvas, request, frame)
            processor.applyComposeOcclusions(rotatedCanvas, request, frame)
            if (FrameCaptureFeatureFlags.isEnabled("webview_occlusion_new_pipeline_enabled")) {
                processor.applyWebViewOcclusions(rotatedCanvas, request, frame, occlusionSnapshot)
            }
            processor.applySecureWindowOcclusion(rotatedCanvas, request)
            if (processor.config.enableKeyboardOverlay) {
                processor.applyKeyboardOverlayInsets(rotatedCanvas, request, frame)
            }
            val occlusionTime = occlusionTimer.stop()
            processor.createProcessedFrame(frame, occlusionTime, true)
        } catch (_: Exception) {
            // Any failure returns the frame as captured, without creating a processed frame.
            frame
        }
    }
}
