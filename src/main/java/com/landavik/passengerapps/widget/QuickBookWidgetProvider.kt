/*
 * Draws the Quick Book home-screen widget from two SharedPreferences values that
 * WidgetBridgeModule writes: an auth token and a JSON snapshot of home and work favorites. Each
 * update or options change re-renders a widget id through updateWidget. When the token is null or
 * empty, updateWidget shows a signed-out layout that opens the app. Otherwise it fills the home
 * and work rows of a small or medium layout, chosen by whether the running instance is the
 * QuickBookWidgetProviderMedium subclass. Each row's tap opens a deep link carrying the row scope
 * and the widget size.
 */
package com.landavik.passengerapps.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.landavik.passengerapps.R
import org.json.JSONException
import org.json.JSONObject

open class QuickBookWidgetProvider : AppWidgetProvider() {

    /**
     * The host may pass several ids at once; each is rendered on its own, and an empty array does
     * nothing.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Re-renders only this widget; the layout still depends on the provider class, not on the size
     * in newOptions.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
    ) {
        val prefs: SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val authToken = prefs.getString(KEY_AUTH_TOKEN, null)
        // The token is checked before the snapshot, so a stored snapshot without a token still
        // gives the signed-out layout.
        val isSignedOut = authToken.isNullOrEmpty()
        val snapshotJson = prefs.getString(KEY_SNAPSHOT, null)

        if (isSignedOut) {
            // The whole signed-out layout is one tap target opening the app root, and the early
            // return skips the favorite rows.
            val views = RemoteViews(context.packageName, R.layout.widget_quick_book_signed_out)
            views.setOnClickPendingIntent(
                R.id.widget_signed_out_root,
                buildLoginIntent(context),
            )
            appWidgetManager.updateAppWidget(appWidgetId, views)
            return
        }

        // Malformed JSON is treated like a missing snapshot: both rows then get null and use their
        // change intent.
        val snapshot = snapshotJson?.let {
            try { JSONObject(it) } catch (_: JSONException) { null }
        }

        // Instances of this base class draw the small layout; only the Medium subclass draws the
        // medium one.
        val isSmall = this !is QuickBookWidgetProviderMedium
        val layoutId = if (isSmall) R.layout.widget_quick_book_small
                       else R.layout.widget_quick_book_medium
        val source = if (isSmall) "widget-small" else "widget-medium"

        val views = RemoteViews(context.packageName, layoutId)

        // A missing "home" object in the snapshot passes null, which leaves the row's title as the
        // layout defines it and makes a tap fire the change intent.
        applyFavoriteRow(
            views = views,
            context = context,
            rowId = R.id.row_home,
            labelId = R.id.label_home,
            titleId = R.id.title_home,
            subtitleId = R.id.subtitle_home,
            iconId = R.id.icon_home,
            favoriteJson = snapshot?.optJSONObject("home"),
            initialIntent = buildDeepLinkIntent(context, "home", source, requestCode = 1),
            changeIntent  = buildDeepLinkIntent(context, "home", source, requestCode = 1),
        )

        applyFavoriteRow(
            views = views,
            context = context,
            rowId = R.id.row_work,
            labelId = R.id.label_work,
            titleId = R.id.title_work,
            subtitleId = R.id.subtitle_work,
            iconId = R.id.icon_work,
            favoriteJson = snapshot?.optJSONObject("work"),
            initialIntent = buildDeepLinkIntent(context, "work", source, requestCode = 2),
            changeIntent  = buildDeepLinkIntent(context, "work", source, requestCode = 2),
        )

        // Brand logo is only shown on the medium widget; falls back to the launcher icon
        if (!isSmall) {
            // getIdentifier returns 0 when the package has no drawable named brand_logo, which
            // selects the launcher icon instead.
            val iconResId = context.resources.getIdentifier(
                "brand_logo", "drawable", context.packageName
            )
            val resolvedIconId = if (iconResId != 0) iconResId else R.mipmap.ic_launcher
            views.setImageViewResource(R.id.brand_logo, resolvedIconId)
            views.setViewVisibility(R.id.brand_logo, View.VISIBLE)
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Sets one row's label and icon from the favorite type, fills the title and subtitle when a
     * favorite is present, and picks which PendingIntent the whole row fires.
     */
    private fun applyFavoriteRow(
        views: RemoteViews,
        context: Context,
        rowId: Int,
        labelId: Int,
        titleId: Int,
        subtitleId: Int,
        iconId: Int?,
        favoriteJson: JSONObject?,
        initialIntent: PendingIntent,
        changeIntent: PendingIntent,
    ) {
        // Fall back to the label field when favoriteType is empty
        val typeKey = favoriteJson?.optString("favoriteType", "")?.ifEmpty { null }
            ?: favoriteJson?.optString("label", "")?.ifEmpty { null }
            ?: ""

        // Set the label based on favorite type
        val labelText = when (typeKey) {
            "home" -> context.getString(R.string.quick_book_home_label)
            "work" -> context.getString(R.string.quick_book_work_label)
            else   -> context.getString(R.string.quick_book_favourite_label)
        }
        // Example: {"favoriteType":"","label":"work"} gives typeKey "work" and the work label; a
        // null favorite gives "" and the generic favourite label.
        views.setTextViewText(labelId, labelText)

        // Set the icon based on favorite type
        if (iconId != null) {
            val iconRes = when (typeKey) {
                "home" -> R.drawable.ic_home_widget
                "work" -> R.drawable.ic_work_widget
                else   -> R.drawable.ic_favourite_widget
            }
            views.setImageViewResource(iconId, iconRes)
        }

        if (favoriteJson != null) {
            val title    = favoriteJson.optString("title", "")
            val subtitle = favoriteJson.optString("subtitle", "")

            views.setTextViewText(titleId, title)

            // An empty subtitle is set to GONE so it takes no space in the row.
            if (subtitle.isNotEmpty()) {
                views.setTextViewText(subtitleId, subtitle)
                views.setViewVisibility(subtitleId, View.VISIBLE)
            } else {
                views.setViewVisibility(subtitleId, View.GONE)
            }

            views.setOnClickPendingIntent(rowId, initialIntent)
        } else {
            views.setOnClickPendingIntent(rowId, changeIntent)
        }
    }

    companion object {
        /**
         * These keys are shared with WidgetBridgeModule, which writes the values this provider
         * reads; renaming one side alone breaks the link.
         */
        const val PREFS_NAME = "QuickBookWidgetPrefs"
        const val KEY_SNAPSHOT = "QuickBookWidgetSnapshot"
        const val KEY_AUTH_TOKEN = "QuickBookWidgetAuthToken"

        private fun getScheme(context: Context): String =
            context.getString(R.string.app_scheme)

        internal fun buildDeepLinkIntent(
            context: Context,
            scope: String,
            source: String,
            requestCode: Int,
        ): PendingIntent {
            // Example: scope "home" and source "widget-small" give
            // <app_scheme>://widget/quick-book?scope=home&source=widget-small, with the scheme
            // taken from a string resource.
            val uri = Uri.parse(
                "${getScheme(context)}://widget/quick-book?scope=$scope&source=$source"
            )
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage(context.packageName)
                // setPackage keeps the VIEW intent inside this app, NEW_TASK is needed because the
                // launch starts outside an activity, and SINGLE_TOP reuses an activity already on
                // top.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // FLAG_IMMUTABLE stops the host from altering the intent, and FLAG_UPDATE_CURRENT
            // refreshes a matching existing PendingIntent instead of keeping the old one.
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * Opens the app at the bare scheme root under its own request code, 99, for the signed-out
         * tap target.
         */
        internal fun buildLoginIntent(context: Context): PendingIntent {
            val uri = Uri.parse("${getScheme(context)}://")
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage(context.packageName)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            return PendingIntent.getActivity(
                context,
                99,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
