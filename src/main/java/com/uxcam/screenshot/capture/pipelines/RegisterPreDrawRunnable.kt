/*
 * Postable form of registerPreDraw: it resolves the decor view when it runs and passes it to the
 * stored function. Any exception is swallowed, including one for an unset reference.
 */
package com.uxcam.screenshot.capture.pipelines

import android.view.View
import android.view.Window

import kotlin.jvm.internal.Ref

internal class RegisterPreDrawRunnable(private val registerPreDraw: Ref.ObjectRef<Function1<View?, Unit>>, private val window: Window): Runnable {
    override fun run() {
        try {
            val register = registerPreDraw.element ?: throw UninitializedPropertyAccessException("registerPreDraw")
            register(resolveDecorView(window))
        } catch (_: Exception) {
        }
    }
}
