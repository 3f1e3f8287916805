/*
 * Keeps one shared instance, made eagerly, that collects lifecycle observers registered from
 * anywhere in the process.
 */
package com.uxcam.internals

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The library's process-wide configuration.
 */
class ConfigProvider private constructor() {
    /**
     * Copy-on-write, so a registration made while another thread loops over the list does not
     * disturb that loop.
     */
    val processLifecycleObservers: MutableList<LifecycleListener> = CopyOnWriteArrayList()

    fun registerProcessLifecycleObserver(observer: LifecycleListener) {
        processLifecycleObservers.add(observer)
    }

    companion object {
        private val instance = ConfigProvider()

        fun getInstance(): ConfigProvider = instance
    }
}
