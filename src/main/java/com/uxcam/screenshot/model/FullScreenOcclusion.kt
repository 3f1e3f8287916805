package com.uxcam.screenshot.model

/** An occlusion that a rule applies to a whole screen. */
sealed interface FullScreenOcclusion

/** Covers the whole frame. */
class UXCamOverlay : FullScreenOcclusion

/** Covers the screen's visible text; the other occlusion layers still follow. */
class UXCamAITextOcclusion : FullScreenOcclusion
