/*
 * Base for named events: subclasses fill params in their constructors, and sendEvent logs them
 * through AnalyticsWrapper.
 */
package com.quanevo.analytics.AppAnalytics.Events;

import android.app.Activity;

import com.quanevo.analytics.AnalyticsWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/** An event with a fixed name and parameters, sent by sendEvent(). */
public abstract class AnalyticsEvent {
    protected final Activity activity;
    protected final String name;
    protected final Map<String, Object> params = new LinkedHashMap<>();

    protected AnalyticsEvent(Activity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    public void sendEvent() {
        // logEvent copies params, so each call sends a snapshot; calling again sends the event
        // again.
        AnalyticsWrapper.logEvent(name, params);
    }
}
