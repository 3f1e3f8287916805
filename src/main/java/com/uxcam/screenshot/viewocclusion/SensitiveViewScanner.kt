/*
 * Walks view trees to find content that must be hidden. SensitiveViewScanner adds password fields
 * to a SensitiveViewRegistry. WebViewOcclusionScanner returns the on-screen rects of visible
 * WebViews; the PixelCopy pipeline's deferred block uses it.
 */
package com.uxcam.screenshot.viewocclusion

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenshot.capture.WebViewRectSnapshot

/** Registers the views under a root that must be hidden: password inputs. */
class SensitiveViewScanner {
    fun scan(rootView: View, registry: SensitiveViewRegistry) {
        // Adding a view twice is harmless, because the registry stores views in a set.
        viewsUnder(rootView).filter { it is TextView && isPassword(it) }.forEach(registry::register)
    }

    private fun isPassword(view: TextView): Boolean {
        // Masking keeps only the class and variation bits, so flags are ignored. For example,
        // class text, password variation and no-suggestions still matches class text with password
        // variation.
        val type = view.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)
        // Also catches fields that hide their text through a password transformation method
        // without a password input type.
        return type in PASSWORD_TYPES || view.transformationMethod is PasswordTransformationMethod
    }

    private companion object {
        val PASSWORD_TYPES = setOf(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD,
        )
    }
}

/** Finds the visible WebViews of the view roots. */
class WebViewOcclusionScanner {
    /**
     * WebViews that are hidden or fully clipped have no visible rect and are dropped.
     */
    fun scan(viewRoots: List<ViewRootData>): List<WebViewRectSnapshot> =
        viewRoots.flatMap { viewsUnder(it.view) }.filterIsInstance<WebView>()
            .mapNotNull { visibleRectOnScreen(it)?.let(::WebViewRectSnapshot) }
}
