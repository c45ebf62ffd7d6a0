/*
 * Turns a JSON object string into event parameters and logs the event through AnalyticsWrapper.
 */
package com.quanevo.analytics.AppAnalytics;

import android.app.Activity;

import com.quanevo.analytics.AnalyticsWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Sends an event whose parameters come as a JSON object. */
public class EventInterpreter {
    public static void sendAnalyticsJson(Activity activity, String eventName, String json) {
        Map<String, Object> params = new LinkedHashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Only top-level keys are copied; nested objects and arrays stay as JSONObject or
                // JSONArray values.
                params.put(key, object.get(key));
            }
        } catch (JSONException e) {
            // Malformed JSON drops the event entirely, and nothing is logged.
            return;
        }
        AnalyticsWrapper.logEvent(eventName, params);
    }
}
