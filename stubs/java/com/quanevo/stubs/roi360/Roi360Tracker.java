// Stand-in for the ROI360 revenue tracker SDK (not served): keeps the ad revenue it was given.
package com.quanevo.stubs.roi360;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Roi360Tracker {
    private static boolean s_bStarted;
    private static boolean s_bConsent;
    private static final List<String> s_revenues = new ArrayList<>();

    public static synchronized void start(Context context) {
        s_bStarted = true;
    }

    public static synchronized void setConsent(boolean granted) {
        s_bConsent = granted;
    }

    public static synchronized void trackAdRevenue(String platform, String network, String format, String adUnitId,
                                                   double revenue, String currency) {
        if (!s_bStarted) return;
        s_revenues.add(platform + " " + network + " " + format + " " + adUnitId + " " + revenue + " " + currency);
    }

    public static synchronized List<String> revenues() {
        return new ArrayList<>(s_revenues);
    }
}
