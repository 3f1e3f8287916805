package com.uxcam.internals.screenaction

/**
 * Gives the Compose reflection cache, or null where Compose's runtime is absent.
 */
object LazyHolderInitializer : () -> ComposerReflectionCache? {
    override fun invoke(): ComposerReflectionCache? =
        try {
            ComposerReflectionCache()
        } catch (_: Exception) {
            null
        }
}
