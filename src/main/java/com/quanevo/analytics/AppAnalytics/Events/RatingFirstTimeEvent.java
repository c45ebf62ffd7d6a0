package com.quanevo.analytics.AppAnalytics.Events;

import android.app.Activity;

/** The answer given the first time the rate dialog was shown. */
public class RatingFirstTimeEvent extends RatingEvent {
    public RatingFirstTimeEvent(Activity activity, String answer) {
        super(activity, "rate_dialog_first_time", answer);
    }
}
