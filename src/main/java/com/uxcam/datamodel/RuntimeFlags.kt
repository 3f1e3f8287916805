package com.uxcam.datamodel

/**
 * Process-wide switches of the library.
 */
object RuntimeFlags {
    @JvmField
    @Volatile
    var orientationCheckEnabled = true

    /** When set, a destroyed upload service only forgets its uploads instead of handing them on. */
    @JvmField
    @Volatile
    var skipShutdownTask = false
}
