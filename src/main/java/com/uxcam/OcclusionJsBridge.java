/*
 * Lets WebView JavaScript pass a JSON array of rectangles to the static occludeRectsOnNextFrame
 * method.
 */
package com.uxcam;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;

public final class OcclusionJsBridge {
    @JavascriptInterface
    public void occludeRectsOnNextFrame(String jsonRect) {
        try {
            JSONArray arr = new JSONArray(jsonRect);
            UXCam.occludeRectsOnNextFrame(arr);
        } catch (JSONException e) {
            // Malformed JSON is only logged, using the exception message if it has one and the
            // stack trace otherwise.
            LogInstrumentation.d("UXCam", e.getMessage() != null ? e.getMessage()
                    : Log.getStackTraceString(e));
        }
    }
}
