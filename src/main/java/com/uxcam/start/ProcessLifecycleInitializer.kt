package com.uxcam.start

import com.uxcam.internals.ConfigProvider
import com.uxcam.internals.LifecycleListener

/**
 * Entry point for process-level lifecycle observer registration.
 *
 * Callers use [registerObserver] to subscribe without depending on internal
 * component classes.
 */
class ProcessLifecycleInitializer {
    companion object {
        private const val TAG = "ProcessLifecycleInit"

        /**
         * Registers a process lifecycle observer.
         *
         * @param observer the observer to register
         */
        @JvmStatic
        fun registerObserver(observer: LifecycleListener) {
            // Observers go to the process-wide ConfigProvider instance. UploadService copies that
            // list when its companion loads, so register before then.
            val config = ConfigProvider.getInstance()
            config.registerProcessLifecycleObserver(observer)
        }
    }
}
