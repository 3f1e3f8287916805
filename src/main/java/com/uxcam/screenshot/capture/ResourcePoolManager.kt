package com.uxcam.screenshot.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Resource pool manager for reuse of capture resources.
 * 
 * Manages bitmap pooling and resource reuse for screenshot capture.
 */
class ResourcePoolManager(
    maxBytes: Long,
    private val telemetry: FrameCaptureTelemetry,
    private val context: Context? = null
) {
    
    private val bitmapPool = BitmapPool(maxBytes, telemetry, MAX_POOL_FRAMES)
    /**
     * Suspends rather than blocks while another acquire or release holds the lock.
     */
    private val mutex = Mutex()
    
    companion object {
        private const val MAX_POOL_FRAMES = 3
        private const val MIN_POOL_FRAMES = 2
    }
    
    init {
        // Registered on the application context so the pool's lifetime is not tied to an Activity.
        // With a null context nothing is registered, and release() skips the matching unregister.
        context?.applicationContext?.registerComponentCallbacks(bitmapPool)
    }
    
    /**
     * Acquire resources for capture operation.
     * 
     * @param requirements Resource requirements specification
     * @return CaptureResources with acquired bitmap and temporary buffers
     */
    suspend fun acquireResources(requirements: ResourceRequirements): CaptureResources = mutex.withLock {
        // Acquire main bitmap
        val bitmap = bitmapPool.acquire(
            width = requirements.width,
            height = requirements.height,
            config = requirements.config
        )
        
        // Create canvas for drawing
        val canvas = Canvas(bitmap)
        
        // Acquire temporary buffers if needed
        val temporaryBuffers = if (requirements.needsTemporaryBuffers) {
            // Always yields an empty list, even when needsTemporaryBuffers is true.
            acquireTemporaryBuffers(requirements)
        } else {
            emptyList()
        }
        
        // The canvas draws straight into this bitmap, so neither may be used once the bitmap goes
        // back to the pool.
        CaptureResources(
            bitmap = bitmap,
            canvas = canvas,
            temporaryBuffers = temporaryBuffers
        )
    }
    
    /**
     * Release all capture resources.
     * 
     * @param resources The resources to release
     */
    suspend fun releaseResources(resources: CaptureResources) = mutex.withLock {
        // Release main bitmap back to pool
        bitmapPool.release(resources.bitmap)
        
        // Release temporary buffers
        releaseTemporaryBuffers(resources.temporaryBuffers)
    }
    
    /**
     * Release resources except the bitmap (for when bitmap is returned to caller).
     * 
     * @param resources The resources to partially release
     */
    suspend fun releaseResourcesExceptBitmap(resources: CaptureResources) = mutex.withLock {
        // Release temporary buffers only
        releaseTemporaryBuffers(resources.temporaryBuffers)
    }
    
    /**
     * Explicitly return a bitmap to the pool.
     * 
     * @param bitmap The bitmap to return to pool
     */
    fun returnBitmapToPool(bitmap: Bitmap) {
        // Takes no mutex, so non-suspending callers can return a bitmap handed out through
        // releaseResourcesExceptBitmap.
        bitmapPool.release(bitmap)
    }
    
    /**
     * Get current pool statistics for monitoring.
     */
    fun getPoolStats(): PoolStats = bitmapPool.getStats()
    
    /**
     * Clean up all pooled resources and unregister callbacks.
     */
    fun release() {
        // Must use the same application context as init, or bitmapPool stays registered and
        // reachable after release.
        context?.applicationContext?.unregisterComponentCallbacks(bitmapPool)
        bitmapPool.clearPool()
    }
    
    // Private helper methods
    
    private fun acquireTemporaryBuffers(requirements: ResourceRequirements): List<Any> {
        // No temporary buffers are used; always empty
        return emptyList()
    }
    
    private fun releaseTemporaryBuffers(buffers: List<Any>) {
        // Nothing to release
    }
}
