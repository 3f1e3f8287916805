package com.uxcam.screenshot.capture

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import com.uxcam.screenaction.models.ViewRootData
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adapter for FrameCaptureOrchestrator.
 */
internal class FrameCaptureAdapter(
    private val orchestrator: FrameCaptureOrchestrator,
    private val preferenceProvider: OcclusionPreferenceProvider? = null,
    private val snapshotProviderFactory: SnapshotProviderFactory? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    // Internal coroutine scope for async operations
    private val captureScope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Calculate actual dimensions for capture
     */
    private fun calculateActualDimensions(activity: Activity, requestedWidth: Int, requestedHeight: Int): Pair<Int, Int> {
        // Both sizes must be positive to be used as given. One zero, such as 720x0, discards both
        // and measures the window instead.
        if (requestedWidth > 0 && requestedHeight > 0) {
            return Pair(requestedWidth, requestedHeight)
        }

        // Get from activity decor view
        return try {
            val decorView = activity.window.decorView
            // The decor view reports 0x0 until its first layout pass, so sizes are only trusted
            // when both are positive.
            if (decorView.width > 0 && decorView.height > 0) {
                Pair(decorView.width, decorView.height)
            } else {
                // Fallback to display metrics
                val metrics = activity.resources.displayMetrics
                // Display metrics can differ from the window size, for example in split screen,
                // but they give a usable non-zero size before layout.
                Pair(metrics.widthPixels, metrics.heightPixels)
            }
        } catch (e: Exception) {
            // Last fallback
            Pair(1080, 1920)
        }
    }
    
    /**
     * Builds a capture request and runs it through the orchestrator.
     * Returns a pair of nulls on failure.
     */
    private suspend fun captureInternal(
        activity: Activity,
        viewRoots: List<ViewRootData>,
        width: Int = 0,
        height: Int = 0,
        screenTagName: String? = null,
        occlusionScreenName: String? = null,
        previousScreenName: String? = null,
        screenContextId: Long? = null,
        isScreenContextStable: Boolean = true
    ): Pair<Bitmap?, String?> {
        // Every failure, including a failed result from the orchestrator, comes back as (null,
        // null). CancellationException is an Exception, so a cancelled capture also returns nulls
        // instead of propagating.
        return try {
            // Calculate actual dimensions if needed
            val (actualWidth, actualHeight) = calculateActualDimensions(activity, width, height)

            // Get preferences from provider or use defaults
            val preferences = preferenceProvider?.getPreferences(activity, screenTagName)
                ?: OcclusionPreferences()

            // Create snapshot provider if needed
            val snapshotProvider = snapshotProviderFactory?.create(true)


            // Build the request
            val request = FrameCaptureRequest(
                activity = activity,
                viewRoots = viewRoots,
                density = 1.0f,
                includesComposePopups = detectComposePopups(viewRoots),
                requirements = ResourceRequirements(
                    width = actualWidth,
                    height = actualHeight,
                    config = Bitmap.Config.ARGB_8888
                ),
                preferences = preferences,
                screenTagName = screenTagName,
                occlusionScreenName = occlusionScreenName,
                previousScreenName = previousScreenName,
                occlusionSnapshotProvider = snapshotProvider,
                screenId = screenContextId,
                isScreenNameUpdated = isScreenContextStable
            )

            // Run the capture
            val result = orchestrator.captureFrame(request)
            // The bitmap and the capture method are returned together, so both are non-null or
            // both are null.
            result.fold(
                onSuccess = { frame -> Pair(frame.bitmap, frame.metadata.captureMethod) },
                onFailure = { Pair(null, null) }
            )
        } catch (e: Exception) {
            Pair(null, null)
        }
    }

    /**
     * Detect if view roots contain Compose popups
     */
    private fun detectComposePopups(viewRoots: List<ViewRootData>): Boolean {
        // An empty list gives false.
        return viewRoots.any { isComposePopup(it.view) }
    }

    /**
     * Check if a view is a Compose popup
     */
    private fun isComposePopup(view: View): Boolean {
        // Both substrings must appear in the class name, in any letter case; a name containing
        // only one of them does not count.
        return try {
            // Check if it's a Compose popup by class name
            view.javaClass.name.contains("compose", ignoreCase = true) &&
            view.javaClass.name.contains("popup", ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Public capture method.
     * Delegates to the internal captureInternal method
     */
    @JvmOverloads
    suspend fun captureFrame(
        activity: Activity,
        viewRoots: List<ViewRootData>,
        width: Int = 0,
        height: Int = 0,
        screenTagName: String? = null,
        occlusionScreenName: String? = null,
        previousScreenName: String? = null,
        screenContextId: Long? = null,
        isScreenContextStable: Boolean = true
    ): Pair<Bitmap?, String?> {
        return captureInternal(
            activity,
            viewRoots,
            width,
            height,
            screenTagName,
            occlusionScreenName,
            previousScreenName,
            screenContextId,
            isScreenContextStable
        )
    }
    
    /**
     * Async API for non-blocking capture with callback
     * Uses internal coroutine scope to capture in background and callback on main thread
     */
    @JvmOverloads
    fun captureFrameAsync(
        activity: Activity,
        viewRoots: List<ViewRootData>,
        width: Int = 0,
        height: Int = 0,
        screenTagName: String? = null,
        occlusionScreenName: String? = null,
        previousScreenName: String? = null,
        screenContextId: Long? = null,
        isScreenContextStable: Boolean = true,
        callback: (Bitmap?, String?) -> Unit
    ) {
        // Because the scope uses a SupervisorJob, one failing capture does not cancel other
        // pending ones. After release(), new launches never run and the callback is never invoked.
        captureScope.launch {
            val result = captureInternal(
                activity,
                viewRoots,
                width,
                height,
                screenTagName,
                occlusionScreenName,
                previousScreenName,
                screenContextId,
                isScreenContextStable
            )
            // The callback always runs on the main thread. If the scope is cancelled before this
            // point, the callback is skipped.
            withContext(Dispatchers.Main) {
                callback(result.first, result.second)
            }
        }
    }
    
    /**
     * Release resources
     */
    fun release() {
        // This cancels in-flight captures. The scope cannot be restarted, so the adapter should
        // not be used for async captures afterwards.
        captureScope.cancel()
    }
}
