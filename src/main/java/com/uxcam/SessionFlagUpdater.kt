/*
 * Function object that turns a screen session's enabled flag on or off, as set by the constructor,
 * and copies the change into the session's flag state if present.
 */
package com.uxcam

import com.uxcam.internals.ScreenSession

class SessionFlagUpdater(
    @JvmField val enabled: Boolean,
) : (ScreenSession?) -> Unit {

    override fun invoke(session: ScreenSession?) {
        if (enabled) {
            // compareAndSet succeeds only on a real change, so an unchanged session leaves flag
            // state untouched.
            if (session != null && session.isEnabled.compareAndSet(false, true)) {
                // Mirror the new state into the session's flag state, if present
                val flagState = session.flagState
                if (flagState != null) {
                    flagState.isEnabled.set(true)
                }
            }
        } else if (session != null && session.isEnabled.compareAndSet(true, false)) {
            val flagState = session.flagState
            if (flagState != null) {
                flagState.isEnabled.set(false)
            }
        }
    }
}
