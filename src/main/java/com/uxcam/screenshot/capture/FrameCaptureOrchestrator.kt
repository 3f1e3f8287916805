package com.uxcam.screenshot.capture

import android.util.Log

import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.screenshot.capture.pipelines.LegacyDrawCapturePipeline
import com.uxcam.screenshot.capture.pipelines.PixelCopyCapturePipeline
import com.uxcam.screenshot.occlusion.OcclusionDecisionRepository
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistry
import com.uxcam.screenshot.viewocclusion.SensitiveViewScanner
import com.uxcam.screenshot.viewocclusion.WebViewOcclusionScanner

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Main coordinator for the frame capture system.
 *
 * Ties together device capabilities assessment, pipeline selection,
 * and resource pool management to provide a single entry point for
 * capturing screen frames with automatic optimization.
 *
 * Supports snapshot-based and live occlusion modes via [OcclusionProcessor].
 * Enriches capture requests with device dimensions.
 *
 * Implements graceful fallback: if advanced capture (PixelCopy) fails,
 * automatically falls back to legacy draw-based capture.
 */
class FrameCaptureOrchestrator(
    private val deviceCapabilities: FrameCaptureDeviceCapabilities,
    private val pipelineSelector: CapturePipelineSelector,
    private val resourceManager: ResourcePoolManager,
    private val telemetry: FrameCaptureTelemetry,
    private val config: OrchestratorConfig = OrchestratorConfig(),
    private val occlusionProcessor: OcclusionProcessor? = null,
    private val sensitiveViewScanner: SensitiveViewScanner? = null,
    private val sensitiveViewRegistry: SensitiveViewRegistry? = null,
    private val occlusionDecisionRepository: OcclusionDecisionRepository? = null,
    private val webViewOcclusionScanner: WebViewOcclusionScanner? = null
) {
    /**
     * Every collaborator passed here may be null.
     */
    private val snapshotProviderFactory = SnapshotProviderFactory(
        occlusionProcessor, sensitiveViewScanner, sensitiveViewRegistry, occlusionDecisionRepository, webViewOcclusionScanner
    )

    /**
     * Bridge diagnostics go to the debug log under TAG.
     */
    private val crossPlatformBridge = CrossPlatformOcclusionBridge({ message -> Log.d(TAG, message) })

    companion object {
        private const val TAG = "FrameCaptureOrch"
    }

    /** Outcome of a capture attempt, preserving context for fallback handling and post-capture processing. */
    data class CaptureOutcome(
        val result: Result<CapturedFrame>,
        val resources: CaptureResources,
        val method: CaptureMethod,
        val request: FrameCaptureRequest,
        /** True when [resources] were released already, so the caller must not release them again. */
        val resourcesReleased: Boolean = false
    )

    /** Attaches the snapshot provider to a request, or returns it unchanged if none needed. */
    private fun attachSnapshotProvider(
        request: FrameCaptureRequest,
        provider: OcclusionSnapshotProvider?
    ): FrameCaptureRequest {
        /**
         * A null provider keeps whatever provider the request already has. The identity check
         * skips a needless copy when the same provider is already attached.
         */
        if (provider == null || request.occlusionSnapshotProvider === provider) return request
        return request.copy(occlusionSnapshotProvider = provider)
    }

    /**
     * Builds a snapshot provider when occlusion processing is enabled.
     * A fresh provider is created for every capture.
     */
    private fun buildSnapshotProvider(): OcclusionSnapshotProvider? {
        // This provider is built once per capture and passed to the fallback too, so both attempts
        // share the same snapshot source.
        return snapshotProviderFactory.create(config.enableOcclusionProcessing)
    }

    /** Creates the fallback pipeline (legacy draw-based capture). */
    private fun createFallbackPipeline(): FrameCapturePipeline {
        return LegacyDrawCapturePipeline(telemetry)
    }

    /**
     * Determines the capture method from the pipeline type.
     */
    private fun determineCaptureMethod(pipeline: FrameCapturePipeline): CaptureMethod {
        // Pipelines of any other type are reported as LEGACY_DRAW.
        return when (pipeline) {
            is PixelCopyCapturePipeline -> CaptureMethod.PIXEL_COPY
            is LegacyDrawCapturePipeline -> CaptureMethod.LEGACY_DRAW
            else -> CaptureMethod.LEGACY_DRAW
        }
    }

    /**
     * Enriches the request with device display dimensions if not already set.
     */
    private fun enrichRequest(request: FrameCaptureRequest): FrameCaptureRequest {
        val currentReqs = request.requirements
        // A width or height of zero or less counts as unset, and only the unset side is filled.
        // For example, 720x0 on a 1080x2400 display becomes 720x2400.
        if (currentReqs.width > 0 && currentReqs.height > 0) {
            return request // Already sized
        }

        val dm = request.activity.resources.displayMetrics
        val width = if (currentReqs.width > 0) currentReqs.width else dm.widthPixels
        val height = if (currentReqs.height > 0) currentReqs.height else dm.heightPixels

        return request.copy(
            requirements = currentReqs.copy(
                width = width,
                height = height
            )
        )
    }

    /**
     * Orchestrates a frame capture with automatic optimization and fallback handling.
     *
     * Flow:
     * 1. Select optimal pipeline based on request + device capabilities
     * 2. Acquire resources from pool
     * 3. Execute capture (pipeline handles occlusion per decision)
     * 4. On failure: fall back to legacy draw, release resources, try again with reduced params
     * 5. Apply occlusion processing and return the captured frame
     *
     * @param request Complete specification for the capture operation
     * @return Result containing capture outcome with occlusions applied per mode
     */
    suspend fun captureFrame(request: FrameCaptureRequest): Result<CapturedFrame> =
        withContext(Dispatchers.Default) {
            // The timer starts before enrichment, so the recorded latency covers pipeline
            // selection and resource acquisition as well.
            val timer = telemetry.startCaptureTimer()
            try {
                // Enrich request with device display dimensions
                val enrichedRequest = enrichRequest(request)

                // Select optimal pipeline
                val pipeline = pipelineSelector.selectOptimalPipeline(enrichedRequest)

                // Acquire resources
                val resources = resourceManager.acquireResources(enrichedRequest.requirements)
                val snapshotProvider = buildSnapshotProvider()

                // Run the capture inside the cross-platform bridge, which also returns the regions it extracted.
                val (outcome, extractedRegions) = crossPlatformBridge.prepareAndCapture {
                    // Execute capture with timeout
                    try {
                        // The timeout sits inside the try, so expiry is handled here and leads to
                        // fallback instead of cancelling the whole captureFrame call.
                        withTimeout(config.captureTimeoutMs) {
                            val capturedRequest = attachSnapshotProvider(enrichedRequest, snapshotProvider)
                            // A failed result is thrown, so that it reaches the fallback below.
                            val result = pipeline.executeCapture(capturedRequest, resources).onFailure { throw it }
                            CaptureOutcome(
                                result = result,
                                resources = resources,
                                method = determineCaptureMethod(pipeline),
                                request = capturedRequest
                            )
                        }
                    } catch (timeout: TimeoutCancellationException) {
                        val failureMethod = determineCaptureMethod(pipeline)
                        telemetry.recordCaptureFailure(
                            failureMethod,
                            CaptureTimeoutException("Capture timed out after ${config.captureTimeoutMs}ms"),
                            willFallback = config.enableFallback
                        )
                        // The timeout is caught before the general Exception clause so it is
                        // reported as a CaptureTimeoutException, not as the raw cancellation.
                        tryFallbackCapture(enrichedRequest, resources, timeout, pipeline, snapshotProvider)
                    } catch (cancelled: CancellationException) {
                        // The caller's cancellation is passed on, with no fallback.
                        resourceManager.releaseResources(resources)
                        throw cancelled
                    } catch (e: Exception) {
                        val failureMethod = determineCaptureMethod(pipeline)
                        telemetry.recordCaptureFailure(failureMethod, e, willFallback = config.enableFallback)
                        tryFallbackCapture(enrichedRequest, resources, e, pipeline, snapshotProvider)
                    }
                }

                // Latency is recorded even when the outcome is a failure, and it is tagged with
                // the method that produced the outcome, which is LEGACY_DRAW after a fallback.
                val elapsed = timer.stop()
                telemetry.recordCaptureLatency(elapsed, outcome.method)

                // On failure this releases whichever resources the outcome carries, unless they were
                // released already. After a fallback attempt those are the fallback resources.
                val captured = outcome.result.getOrElse { error ->
                    if (!outcome.resourcesReleased) resourceManager.releaseResources(outcome.resources)
                    return@withContext Result.failure(error)
                }

                // Attach the regions extracted by the cross-platform bridge to the captured frame.
                val frameWithPlatformRegions = if (extractedRegions.isNotEmpty()) {
                    // Bridge regions replace the frame's own occlusion regions rather than merging
                    // with them. An empty list leaves the pipeline's regions untouched.
                    captured.copy(occlusionRegions = extractedRegions)
                } else {
                    captured
                }

                // Apply occlusion anonymization AFTER capture
                if (occlusionProcessor == null || !config.enableOcclusionProcessing) {
                    // Processor disabled — return frame with platform regions (if any)
                    resourceManager.releaseResourcesExceptBitmap(outcome.resources)
                    // The bitmap is left out of the release and registered with the module before
                    // ownership passes to the caller.
                    FrameCaptureModule.getInstance()
                        .markBitmapAsPooled(frameWithPlatformRegions.bitmap)
                    return@withContext Result.success(frameWithPlatformRegions.withOwnershipTransferred())
                }
                try {
                    val processedFrame = occlusionProcessor.processOcclusions(frameWithPlatformRegions, outcome.request)
                    // ProcessOcclusions hands back the frame unprocessed when it fails.
                    if (!processedFrame.occlusionApplied) throw IllegalStateException("Occlusion processing failed")
                    // Bitmap identity decides ownership. A new bitmap means the pooled one is no
                    // longer referenced, so every resource is released. The same bitmap means it
                    // was edited in place and must be kept out of the release.
                    if (processedFrame.bitmap !== frameWithPlatformRegions.bitmap) {
                        // Processor created a new bitmap clone, release all resources including old bitmap
                        resourceManager.releaseResources(outcome.resources)
                        return@withContext Result.success(processedFrame.withOwnershipTransferred())
                    } else {
                        // Processor modified bitmap in-place, mark as pooled
                        resourceManager.releaseResourcesExceptBitmap(outcome.resources)
                        FrameCaptureModule.getInstance()
                            .markBitmapAsPooled(processedFrame.bitmap)
                        return@withContext Result.success(processedFrame.withOwnershipTransferred())
                    }
                } catch (processorError: Exception) {
                    // A processor failure fails the capture, so that no frame goes out without
                    // anonymization. The frame's resources, its bitmap too, go back to the pool.
                    telemetry.recordCaptureFailure(outcome.method, processorError, willFallback = false)
                    resourceManager.releaseResources(outcome.resources)
                    return@withContext Result.failure(processorError)
                }

            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // On this path the timer is stopped but no latency is recorded, and the failure is
                // always attributed to LEGACY_DRAW.
                timer.stop()
                telemetry.recordCaptureFailure(
                    CaptureMethod.LEGACY_DRAW, e, willFallback = false
                )
                Result.failure(e)
            }
        }

    /**
     * Attempts fallback capture using the legacy draw pipeline with reduced parameters.
     */
    private suspend fun tryFallbackCapture(
        request: FrameCaptureRequest,
        originalResources: CaptureResources,
        originalError: Exception,
        originalPipeline: FrameCapturePipeline,
        snapshotProvider: OcclusionSnapshotProvider?
    ): CaptureOutcome {
        // With fallback disabled, the original resources stay in the outcome so the caller can
        // release them when the result is a failure.
        if (!config.enableFallback) {
            return CaptureOutcome(
                result = Result.failure(originalError),
                resources = originalResources,
                method = determineCaptureMethod(originalPipeline),
                request = request
            )
        }

        // Build reduced-size requirements for fallback
        val reducedRequirements = request.requirements.copy(
            width = minOf(request.requirements.width, config.fallbackMaxWidth),
            height = minOf(request.requirements.height, config.fallbackMaxHeight),
        )

        // Each side is capped independently. For example, 1440x3200 with caps of 1080x1920 becomes
        // 1080x1920, and 720x1280 stays unchanged.
        val fallbackRequest = request.copy(requirements = reducedRequirements)

        // Release primary resources before acquiring fallback resources
        resourceManager.releaseResources(originalResources)

        // The primary resources were released just before this, so the two sets are never held at
        // once.
        val fallbackResources = try {
            resourceManager.acquireResources(reducedRequirements)
        } catch (e: Exception) {
            telemetry.recordCaptureFailure(CaptureMethod.LEGACY_DRAW, e, willFallback = false)
            return CaptureOutcome(
                result = Result.failure(CaptureFailedException("Failed to acquire fallback resources", originalError, e)),
                resources = originalResources,
                method = determineCaptureMethod(originalPipeline),
                request = request,
                resourcesReleased = true
            )
        }

        val fallbackPipeline = createFallbackPipeline()
        val originalMethod = determineCaptureMethod(originalPipeline)

        telemetry.recordFallback(
            fromMethod = originalMethod,
            toMethod = CaptureMethod.LEGACY_DRAW,
            reason = "Primary capture failed: ${originalError.message}"
        )

        // Use the fallback request with reduced dimensions, preserving snapshot provider
        val finalFallbackRequest = attachSnapshotProvider(fallbackRequest, snapshotProvider)

        return try {
            // The fallback has its own timeout. Any failure here, including expiry, yields an
            // outcome that carries both the original and the fallback error.
            withTimeout(config.fallbackTimeoutMs) {
                val result = fallbackPipeline.executeCapture(finalFallbackRequest, fallbackResources)
                CaptureOutcome(
                    result = result,
                    resources = fallbackResources,
                    method = CaptureMethod.LEGACY_DRAW,
                    request = finalFallbackRequest
                )
            }
        } catch (e: Exception) {
            telemetry.recordCaptureFailure(CaptureMethod.LEGACY_DRAW, e, willFallback = false)
            CaptureOutcome(
                result = Result.failure(CaptureFailedException("Both primary and fallback capture failed", originalError, e)),
                resources = fallbackResources,
                method = CaptureMethod.LEGACY_DRAW,
                request = finalFallbackRequest
            )
        }
    }

    /**
     * Returns a snapshot of the current device capture capabilities.
     *
     * @return CaptureCapabilityProfile with current assessment
     */
    fun getDeviceCapabilities(): CaptureCapabilityProfile {
        return deviceCapabilities.assessCaptureCapabilities()
    }

    /**
     * Returns pipeline recommendations for a hypothetical request.
     *
     * @param request Request to get recommendations for
     * @return PipelineRecommendations for the request
     */
    fun getRecommendations(request: FrameCaptureRequest): PipelineRecommendations {
        return pipelineSelector.getPipelineRecommendations(request)
    }

    /**
     * Returns current resource pool statistics.
     *
     * @return PoolStats with current pool state
     */
    fun getResourcePoolStats(): PoolStats {
        return resourceManager.getPoolStats()
    }
}
