/*
 * Robolectric tests for the quick-book home-screen widgets. They place small and medium widgets
 * through the shadow AppWidgetManager, put an auth token and a favourites snapshot into the
 * provider's shared preferences, and read the drawn views back to check labels, titles, icons,
 * visibility and the link a row opens. Preferences are written either directly by `store` or
 * through the React Native bridge module that `call` drives. `store` only writes preferences and
 * asks no widget to redraw, so its values show up only in widgets created after it.
 */
package com.landavik.passengerapps.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import com.landavik.passengerapps.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class QuickBookWidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the widget manager: createWidget places a widget for a provider class and layout,
     * and getViewFor returns the view last drawn for it.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * Home has a type, a title and a subtitle; work has an empty type, a label and no subtitle, to
     * exercise the label fallback and the hidden subtitle.
     */
    private val snapshot = JSONObject()
        .put("home", JSONObject().put("favoriteType", "home").put("title", "Storgatan 5").put("subtitle", "Malmö"))
        .put("work", JSONObject().put("favoriteType", "").put("label", "work").put("title", "Office"))
        .toString()

    /**
     * Mode 0 is MODE_PRIVATE and a null value clears the key; apply updates the in-memory map at
     * once, so a widget created next already reads it.
     */
    private fun store(token: String?, json: String?) {
        context.getSharedPreferences(QuickBookWidgetProvider.PREFS_NAME, 0).edit()
            .putString(QuickBookWidgetProvider.KEY_AUTH_TOKEN, token)
            .putString(QuickBookWidgetProvider.KEY_SNAPSHOT, json).apply()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Resource id that the image's drawable was inflated from, compared against R.drawable ids
     * rather than pixels.
     */
    private fun View.icon(id: Int) = shadowOf(findViewById<ImageView>(id)!!.drawable).createdFromResId

    /** The bridge's methods as JS calls them; returns the promise's rejection code, or null. */
    private fun call(block: WidgetBridgeModule.(PromiseImpl) -> Unit): Any? {
        // Built as the React Native package would build it; single() fails unless the package
        // exposes exactly one module.
        val module = WidgetBridgePackage().createNativeModules(BridgeReactContext(context))
            .single() as WidgetBridgeModule
        // The sentinel stays if neither promise callback runs, so a promise that never settles
        // fails assertNull instead of passing as resolved.
        var settled: Any? = "pending"
        module.block(PromiseImpl({ settled = null }, { args -> settled = args[0] }))
        // Runs work the module posted to the main thread, such as widget redraws, before the
        // result and views are read.
        ShadowLooper.idleMainLooper()
        return settled
    }

    @Test
    fun placedWidgetsDrawSignedOutAndFavourites() {
        val small = widgets.createWidget(QuickBookWidgetProvider::class.java, R.layout.widget_quick_book_small)
        assertNotNull(widgets.getViewFor(small).findViewById(R.id.widget_signed_out_root))

        store("token", snapshot)
        val medium = widgets.createWidget(QuickBookWidgetProviderMedium::class.java, R.layout.widget_quick_book_medium)
        val view = widgets.getViewFor(medium)
        assertEquals("Home", view.text(R.id.label_home))
        assertEquals("Storgatan 5", view.text(R.id.title_home))
        assertEquals("Malmö", view.text(R.id.subtitle_home))
        assertEquals(R.drawable.ic_home_widget, view.icon(R.id.icon_home))
        // favoriteType is empty, so the label field decides the row's kind.
        assertEquals("Work", view.text(R.id.label_work))
        assertEquals(R.drawable.ic_work_widget, view.icon(R.id.icon_work))
        assertEquals(View.GONE, view.findViewById<View>(R.id.subtitle_work)!!.visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.brand_logo)!!.visibility)
        assertEquals(R.drawable.brand_logo, view.icon(R.id.brand_logo))
        // The click fires the row's pending intent; the started activity's link names the
        // favourite's scope and the widget size as its source.
        view.findViewById<View>(R.id.row_home)!!.performClick()
        assertEquals("taxiskane://widget/quick-book?scope=home&source=widget-medium",
            shadowOf(context as Application).nextStartedActivity.data.toString())
    }

    @Test
    fun bridgeStoresValuesAndRedrawsEveryPlacedWidget() {
        val small = widgets.createWidget(QuickBookWidgetProvider::class.java, R.layout.widget_quick_book_small)
        val medium = widgets.createWidget(QuickBookWidgetProviderMedium::class.java, R.layout.widget_quick_book_medium)
        val prefs = context.getSharedPreferences(QuickBookWidgetProvider.PREFS_NAME, 0)

        // Resolving stores the snapshot verbatim and redraws both placed widgets, not only one
        // size.
        assertNull(call { setWidgetFavoriteSnapshot(snapshot, it) })
        assertEquals(snapshot, prefs.getString(QuickBookWidgetProvider.KEY_SNAPSHOT, null))
        assertEquals("Office", widgets.getViewFor(small).text(R.id.title_work))
        assertEquals("Office", widgets.getViewFor(medium).text(R.id.title_work))

        // Clearing drops the token, which sends every placed widget back to its signed-out layout.
        assertNull(call { clearWidgetFavoriteSnapshot(it) })
        assertNull(prefs.getString(QuickBookWidgetProvider.KEY_AUTH_TOKEN, null))
        assertNotNull(widgets.getViewFor(small).findViewById(R.id.widget_signed_out_root))
        assertNotNull(widgets.getViewFor(medium).findViewById(R.id.widget_signed_out_root))

        assertNull(call { setWidgetAuthenticated(it) })
        assertEquals("authenticated", prefs.getString(QuickBookWidgetProvider.KEY_AUTH_TOKEN, null))
        // With no favourites left after the clear, rows show the unset placeholders.
        assertEquals("Favourite", widgets.getViewFor(small).text(R.id.label_home))
        assertEquals("Tap to set up", widgets.getViewFor(medium).text(R.id.title_home))
    }

    @Test
    fun malformedSnapshotDrawsUnsetRows() {
        // A token with a snapshot that isn't valid JSON still draws the widget, with every row
        // unset and the generic favourite icon.
        store("token", "{not json")
        val view = widgets.getViewFor(
            widgets.createWidget(QuickBookWidgetProvider::class.java, R.layout.widget_quick_book_small))
        assertEquals("Favourite", view.text(R.id.label_home))
        assertEquals(R.drawable.ic_favourite_widget, view.icon(R.id.icon_work))
        assertEquals("Tap to set up", view.text(R.id.title_work))
    }
}
