/*
 * Immutable record of screen names, context id, stability and transition time; the last two fields
 * default to zero and null.
 */
package com.uxcam.shared.state

internal data class ScreenSnapshot(
    val screenName: String?,
    val previousScreenName: String?,
    val contextId: Long?,
    val isStable: Boolean,
    val transitionCompleteTimeNs: Long = 0L,
    val transitionOcclusionSnapshot: TransitionOcclusionSnapshot? = null,
)
