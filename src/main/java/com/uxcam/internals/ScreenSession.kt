package com.uxcam.internals

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A recorded screen session; its flag state, when present, mirrors the enabled flag.
 */
class ScreenSession(val flagState: FlagState? = null) {
    val isEnabled = AtomicBoolean(false)

    class FlagState {
        val isEnabled = AtomicBoolean(false)
    }
}
