package com.uxcam.screenaction.di

/**
 * Process-wide holder of the screen-action parts.
 */
class ScreenActionModule private constructor() {
    companion object {
        private val module by lazy { ScreenActionModule() }

        fun getInstance(): ScreenActionModule = module
    }
}
