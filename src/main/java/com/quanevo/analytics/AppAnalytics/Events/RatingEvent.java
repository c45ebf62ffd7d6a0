/*
 * Builds a rate_dialog event whose answer parameter holds the caller's answer, such as the yes, no
 * or never constants.
 */
package com.quanevo.analytics.AppAnalytics.Events;

import android.app.Activity;

/** The answer given in the rate dialog. */
public class RatingEvent extends AnalyticsEvent {
    public static final String EVENT_PARAM_RATE_YES = "yes";
    public static final String EVENT_PARAM_RATE_NO = "no";
    public static final String EVENT_PARAM_RATE_NEVER = "never";

    public RatingEvent(Activity activity, String answer) {
        this(activity, "rate_dialog", answer);
    }

    /**
     * Lets subclasses reuse the answer parameter under another event name.
     */
    protected RatingEvent(Activity activity, String name, String answer) {
        super(activity, name);
        params.put("answer", answer);
    }
}
