package com.uxcam.screenshot.capture

import android.app.Activity
import com.uxcam.screenaction.models.ViewRootData

/**
 * What to capture: the activity's view roots at the required size, with the screen names that
 * select occlusion rules and the provider that latches the occlusion snapshot.
 */
data class FrameCaptureRequest(
    val activity: Activity,
    val viewRoots: List<ViewRootData>,
    val density: Float = 1.0f,
    val includesComposePopups: Boolean = false,
    val requirements: ResourceRequirements,
    val preferences: OcclusionPreferences = OcclusionPreferences(),
    val screenTagName: String? = null,
    val occlusionScreenName: String? = null,
    val previousScreenName: String? = null,
    val occlusionSnapshotProvider: OcclusionSnapshotProvider? = null,
    val screenId: Long? = null,
    val isScreenNameUpdated: Boolean = true,
)

/** A screen's occlusion preferences, carried with its capture request. */
class OcclusionPreferences

/** Gives the occlusion preferences of a screen, or null for the defaults. */
interface OcclusionPreferenceProvider {
    fun getPreferences(activity: Activity, screenTagName: String?): OcclusionPreferences?
}
