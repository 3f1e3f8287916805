/*
 * Gives React Native JavaScript three promise-based calls that write or clear the
 * SharedPreferences values QuickBookWidgetProvider reads, then ask every placed widget to redraw.
 * Each call edits the prefs and broadcasts ACTION_APPWIDGET_UPDATE to the small and medium
 * providers through triggerWidgetUpdate. It then resolves with null, and any exception rejects
 * with code WIDGET_BRIDGE_ERROR. apply() updates the in-memory prefs at once and writes to disk in
 * the background, so the redraw already sees the new values.
 */
package com.landavik.passengerapps.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class WidgetBridgeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up under this name.
     */
    override fun getName() = "WidgetBridgeModule"

    @ReactMethod
    fun setWidgetFavoriteSnapshot(json: String, promise: Promise) {
        try {
            reactApplicationContext
                .getSharedPreferences(QuickBookWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(QuickBookWidgetProvider.KEY_SNAPSHOT, json)
                .putString(QuickBookWidgetProvider.KEY_AUTH_TOKEN, "authenticated")
                .apply()
            triggerWidgetUpdate()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("WIDGET_BRIDGE_ERROR", "Failed to write widget snapshot: ${e.message}", e)
        }
    }

    @ReactMethod
    fun setWidgetAuthenticated(promise: Promise) {
        try {
            reactApplicationContext
                .getSharedPreferences(QuickBookWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(QuickBookWidgetProvider.KEY_AUTH_TOKEN, "authenticated")
                .apply()
            triggerWidgetUpdate()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("WIDGET_BRIDGE_ERROR", "Failed to set widget authenticated: ${e.message}", e)
        }
    }

    @ReactMethod
    fun clearWidgetFavoriteSnapshot(promise: Promise) {
        try {
            reactApplicationContext
                .getSharedPreferences(QuickBookWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(QuickBookWidgetProvider.KEY_SNAPSHOT)
                .remove(QuickBookWidgetProvider.KEY_AUTH_TOKEN)
                .apply()
            triggerWidgetUpdate()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("WIDGET_BRIDGE_ERROR", "Failed to clear widget snapshot: ${e.message}", e)
        }
    }

    /**
     * Ids are looked up per provider class because getAppWidgetIds returns only instances of the
     * given component. Each broadcast targets its own class, so onUpdate runs with the right
     * layout. A class with no placed widgets gets no broadcast.
     */
    private fun triggerWidgetUpdate() {
        val context = reactApplicationContext
        val appWidgetManager = AppWidgetManager.getInstance(context)

        val smallIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, QuickBookWidgetProvider::class.java)
        )
        if (smallIds.isNotEmpty()) {
            val intent = Intent(context, QuickBookWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, smallIds)
            }
            context.sendBroadcast(intent)
        }

        val mediumIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, QuickBookWidgetProviderMedium::class.java)
        )
        if (mediumIds.isNotEmpty()) {
            val intent = Intent(context, QuickBookWidgetProviderMedium::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mediumIds)
            }
            context.sendBroadcast(intent)
        }
    }
}
