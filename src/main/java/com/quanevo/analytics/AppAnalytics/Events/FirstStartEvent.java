/*
 * Builds a first_start event carrying the given version code and version name as parameters.
 */
package com.quanevo.analytics.AppAnalytics.Events;

import android.app.Activity;

public class FirstStartEvent extends AnalyticsEvent {
    public FirstStartEvent(Activity activity, String versionCode, String versionName) {
        super(activity, "first_start");
        params.put("version_code", versionCode);
        params.put("version_name", versionName);
    }
}
