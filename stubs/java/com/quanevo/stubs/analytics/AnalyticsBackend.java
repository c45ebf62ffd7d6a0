// Stand-in for the outside analytics service that AnalyticsWrapper reports to (no SDK for it is served).
package com.quanevo.stubs.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Receives events while a session is open and keeps what it received. */
public final class AnalyticsBackend {
    private static final List<String> s_received = new ArrayList<>();
    private static boolean s_bStarted;
    private static boolean s_bConsent;

    public static synchronized void start(Context context) {
        s_bStarted = true;
    }

    public static synchronized void setConsent(boolean granted) {
        s_bConsent = granted;
    }

    public static synchronized void logEvent(String name, Map<String, Object> params) {
        if (!s_bStarted) throw new IllegalStateException("analytics session not started");
        s_received.add(name + " " + params + (s_bConsent ? " dma=granted" : ""));
    }

    public static void onPause() {}

    public static void onResume() {}

    public static synchronized void stop() {
        s_bStarted = false;
    }

    public static synchronized List<String> received() {
        return new ArrayList<>(s_received);
    }
}
