/*
 * Postable wrapper that hands the three shared pending holders to cleanUpFrameSync, so that this
 * teardown can run on a handler's thread.
 */
package com.uxcam.screenshot.capture.pipelines

import android.view.Choreographer

import kotlin.jvm.internal.Ref

internal class CleanUpFrameSyncRunnable(private val pendingPreDraw: Ref.ObjectRef<PendingPreDraw?>, private val pendingFrameCallback: Ref.ObjectRef<Choreographer.FrameCallback?>, private val pendingPreDrawRetry: Ref.ObjectRef<Choreographer.FrameCallback?>): Runnable {
    override fun run() {
        cleanUpFrameSync(pendingPreDraw, pendingFrameCallback, pendingPreDrawRetry)
    }
}
