/*
 * Records analytics events and forwards them to AnalyticsBackend. Each event goes into an
 * in-memory log, and until init runs it is also queued. Init starts the backend, applies any
 * stored consent and replays the queue in order. Consent and events may therefore arrive in any
 * order before init.
 */
package com.quanevo.analytics;

import android.app.Activity;
import android.content.Context;

import com.quanevo.stubs.analytics.AnalyticsBackend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one door to analytics. Every event is kept in an in-memory log; events sent before
 * init (which waits for consent) are held and delivered to the backend on init.
 */
public final class AnalyticsWrapper {

    /** One sent event: its name and parameters. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> params;

        Event(String name, Map<String, Object> params) {
            this.name = name;
            // Copying into a fresh LinkedHashMap keeps the caller's key order and detaches the
            // event from later changes to the caller's map.
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static final List<Event> s_log = new ArrayList<>();
    private static final List<Event> s_pending = new ArrayList<>();
    /**
     * Volatile so the unsynchronized readers (isInited, onPause, onResume) see the latest value.
     */
    private static volatile boolean s_bInited = false;
    /**
     * Null until setDmaConsent is called; init forwards it only when it has been set.
     */
    private static Boolean s_dmaConsent;

    private AnalyticsWrapper() {}

    /**
     * Runs once until shutdown: it starts the backend, then sets consent, then sends the queued
     * events, so replayed events go out after consent. For example, setDmaConsent(true), then a
     * purchase event, then init gives start, setConsent(true), purchase.
     */
    public static synchronized void init(Context context) {
        if (s_bInited) return;
        AnalyticsBackend.start(context.getApplicationContext());
        if (s_dmaConsent != null) AnalyticsBackend.setConsent(s_dmaConsent);
        for (Event e : s_pending) AnalyticsBackend.logEvent(e.name, e.params);
        s_pending.clear();
        s_bInited = true;
    }

    public static boolean isInited() {
        return s_bInited;
    }

    /**
     * Stored even before init so that init can apply it; after init it is also forwarded at once.
     */
    public static synchronized void setDmaConsent(boolean consentObtained) {
        s_dmaConsent = consentObtained;
        if (s_bInited) AnalyticsBackend.setConsent(consentObtained);
    }

    /**
     * Synchronized with init, so each event is either replayed by init or sent directly, never
     * both and never lost.
     */
    public static synchronized void logEvent(String name, Map<String, ?> params) {
        Event e = new Event(name, new LinkedHashMap<>(params));
        s_log.add(e);
        if (s_bInited) AnalyticsBackend.logEvent(e.name, e.params);
        else s_pending.add(e);
    }

    /** A copy of every event sent so far in this process. */
    public static synchronized List<Event> getSentEvents() {
        return new ArrayList<>(s_log);
    }

    public static void onPause(Activity activity) {
        if (s_bInited) AnalyticsBackend.onPause();
    }

    public static void onResume(Activity activity) {
        if (s_bInited) AnalyticsBackend.onResume();
    }

    /**
     * Clears the flag, so later events are queued again; a new init restarts the backend and
     * replays them, keeping the stored consent.
     */
    public static synchronized void shutdown(Activity activity) {
        if (s_bInited) AnalyticsBackend.stop();
        s_bInited = false;
    }

    public static void sendCustomRevenue(Activity activity, String revenueType, String transactionId, double amount,
                                         String currency, String productName, String orderId) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("revenue_type", revenueType);
        p.put("transaction_id", transactionId);
        p.put("amount", amount);
        p.put("currency", currency);
        p.put("product_name", productName);
        p.put("order_id", orderId);
        logEvent("custom_revenue", p);
    }

    public static void sendRevenue(Activity activity, String sku, double price, String marketplace, String receiptId) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("sku", sku);
        p.put("price", price);
        p.put("marketplace", marketplace);
        p.put("receipt_id", receiptId);
        logEvent("purchase", p);
    }

    public static void sendAdViewEvent(Activity activity, AdViewEvent event) {
        // A null event sends nothing. Null ad fields are kept as null values, and type is the enum
        // constant's name, e.g. AD_HIDDEN.
        if (event == null) return;
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", event.getEventType().name());
        p.put("ad_unit_id", event.getAdUnitId());
        p.put("network", event.getNetworkName());
        p.put("format", event.getAdFormat());
        p.put("revenue", event.getRevenue());
        logEvent("ad_view", p);
    }

    public static void sendRevenueAds(Activity activity, AdsDataModel ad) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("platform", ad.getPlatform());
        p.put("network", ad.getNetwork());
        p.put("format", ad.getFormat());
        p.put("ad_unit_id", ad.getAdUnitId());
        p.put("revenue", ad.getRevenue());
        p.put("currency", ad.getCurrency());
        logEvent("ad_revenue", p);
    }
}
