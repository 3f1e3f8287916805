/*
 * Recycles capture bitmaps through a bounded pool: acquire reuses a matching pooled bitmap or
 * allocates one, release keeps it or recycles it, and memory-pressure callbacks empty the pool.
 * The public methods are synchronized on the pool object.
 */
package com.uxcam.screenshot.capture

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color

data class PoolStats(val pooledBitmaps: Int, val pooledBytes: Long, val hits: Int, val misses: Int)

/**
 * Keeps up to [maxFrames] released capture bitmaps, [maxBytes] in all, for reuse. Memory pressure
 * clears it.
 */
internal class BitmapPool(
    private val maxBytes: Long,
    private val telemetry: FrameCaptureTelemetry,
    private val maxFrames: Int,
) : ComponentCallbacks2 {
    private val pool = ArrayDeque<Bitmap>()
    private var hits = 0
    private var misses = 0

    /** A pooled bitmap of that size and config, cleared, or a new one. */
    @Synchronized
    fun acquire(width: Int, height: Int, config: Bitmap.Config): Bitmap {
        // A hit needs the exact width, height and config, so a 1080x1920 request never takes a
        // pooled 1080x1921 bitmap.
        val pooled = pool.firstOrNull { it.width == width && it.height == height && it.config == config }
        if (pooled != null) {
            pool.remove(pooled)
            hits++
            pooled.eraseColor(Color.TRANSPARENT)
            return pooled
        }
        misses++
        return Bitmap.createBitmap(width, height, config)
    }

    @Synchronized
    fun release(bitmap: Bitmap) {
        // A recycled bitmap, or one already pooled, is ignored, so a second release cannot pool
        // the same bitmap twice.
        if (bitmap.isRecycled || pool.any { it === bitmap }) return
        // Only mutable bitmaps are kept, since eraseColor on reuse needs one; a bitmap that would
        // pass the frame count or the byte cap is recycled instead.
        if (bitmap.isMutable && pool.size < maxFrames && pooledBytes() + bitmap.allocationByteCount <= maxBytes) {
            pool.addLast(bitmap)
        } else {
            bitmap.recycle()
        }
    }

    @Synchronized
    fun getStats() = PoolStats(pool.size, pooledBytes(), hits, misses)

    @Synchronized
    fun clearPool() {
        pool.forEach { it.recycle() }
        pool.clear()
    }

    private fun pooledBytes(): Long = pool.sumOf { it.allocationByteCount.toLong() }

    /**
     * Any trim level empties the pool, not only the severe ones.
     */
    override fun onTrimMemory(level: Int) = clearPool()

    override fun onLowMemory() = clearPool()

    override fun onConfigurationChanged(newConfig: Configuration) = Unit
}
