package com.quanevo.analytics.AppAnalytics.Events.gdpr;

import android.app.Activity;

import com.quanevo.analytics.AppAnalytics.Events.AnalyticsEvent;

/** A consent window step, named by the caller (e.g. "window_GDPR_EU", "agreed_GDPR"). */
public class GDPRWindowEvent extends AnalyticsEvent {
    public GDPRWindowEvent(String eventName, Activity activity) {
        super(activity, eventName);
    }
}
