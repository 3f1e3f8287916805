package com.uxcam

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.screenshot.di.ScreenshotModule

/**
 * Created by Android from the manifest before the app starts. It registers the library's
 * lifecycle and configuration listeners; it serves no data.
 */
class UXCamContentProvider : ContentProvider() {

    companion object {
        @Volatile
        var coreModuleInitialized = false
    }

    override fun onCreate(): Boolean {
        val application = context?.applicationContext as Application
        application.registerActivityLifecycleCallbacks(ActivityLifecycleListener(this))
        application.registerComponentCallbacks(ConfigurationChangeListener(this))
        return true
    }

    /**
     * Initializes the core module once, on the first created activity; later calls do nothing.
     */
    @Synchronized
    fun initializeCoreModuleOnFirstActivity() {
        if (coreModuleInitialized) return
        ScreenshotModule.getInstance()
        ScreenActionModule.getInstance()
        FrameCaptureModule.getInstance().initialize(context!!.applicationContext)
        coreModuleInitialized = true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
