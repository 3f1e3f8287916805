package com.uxcam.screenaction.models

import android.view.View

/** One window's root view, as frame capture sees it. */
data class ViewRootData(val view: View)
