package com.uxcam.shared.state

import java.util.concurrent.atomic.AtomicReference

/**
 * Thread-safe container for occlusion-relevant screen and transition state.
 *
 * Uses a single [AtomicReference] for all fields to guarantee cross-field
 * atomicity. Writers go through [update], readers through [current].
 */
internal class OcclusionScreenState {
    companion object {
        /**
         * If stable-screen transition data is still present this long after the
         * transition completed, treat it as stale for downstream consumers.
         */
        private const val TRANSITION_ANIMATION_TIMEOUT_NS: Long = 500_000_000L // 500ms
    }

    private val state =
        AtomicReference(ScreenSnapshot(null, null, null, false, 0L, null))

    fun update(
        screenName: String?,
        previousScreenName: String?,
        contextId: Long?,
        isStable: Boolean,
        transitionOcclusionSnapshot: TransitionOcclusionSnapshot? = null,
    ) {
        val previousSnapshot = state.get()
        // Zero means no completed transition, and current() never treats it as stale.
        val transitionCompleteTimeNs =
            if (isStable) System.nanoTime() else 0L
        // A stable update keeps any earlier transition snapshot over the new one; a non-stable
        // update replaces it, even with null.
        val persistedTransitionSnapshot =
            if (isStable) {
                previousSnapshot.transitionOcclusionSnapshot ?: transitionOcclusionSnapshot
            } else {
                transitionOcclusionSnapshot
            }
        state.set(
            ScreenSnapshot(
                screenName = screenName,
                previousScreenName = previousScreenName,
                contextId = contextId,
                isStable = isStable,
                transitionCompleteTimeNs = transitionCompleteTimeNs,
                transitionOcclusionSnapshot = persistedTransitionSnapshot,
            ),
        )
    }

    fun current(): ScreenSnapshot {
        val snapshot = state.get()
        val currentTimeNs = System.nanoTime()
        // Stale once stable for more than 500 ms; e.g. completed at 1.0 s and read at 1.6 s.
        val staleAfterStableTransition =
            snapshot.transitionCompleteTimeNs > 0L &&
                snapshot.isStable &&
                currentTimeNs - snapshot.transitionCompleteTimeNs > TRANSITION_ANIMATION_TIMEOUT_NS
        return if (staleAfterStableTransition) {
            // Only the returned copy is trimmed; the stored state stays as it is.
            snapshot.copy(
                previousScreenName = null,
                transitionOcclusionSnapshot = null,
            )
        } else {
            snapshot
        }
    }

    fun clear() {
        // Same empty value as the initial state.
        state.set(ScreenSnapshot(null, null, null, false, 0L, null))
    }
}
