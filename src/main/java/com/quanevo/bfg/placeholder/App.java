package com.quanevo.bfg.placeholder;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.analytics.RoiAdsRevenue;
import com.quanevo.common.NativeLibLoader;
import com.quanevo.stubs.roi360.Roi360Tracker;

/**
 * The application object. Java callers use getApp(), Kotlin callers read the static field app;
 * both are null until onCreate runs.
 */
public class App extends Application implements Configuration.Provider {

    public static App app;

    /** Forwards ad revenue to the ROI360 tracker; null until initROI360System runs. */
    public RoiAdsRevenue roiBuilderAds;

    public static App getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        // Remote Config (A/B tests) needs the default Firebase app; this is a no-op when the
        // init provider already made it.
        FirebaseApp.initializeApp(this);
        // The engine library loads off the main thread while the activity boots.
        NativeLibLoader.INSTANCE.load();
    }

    /**
     * WorkManager initializes on demand with this configuration on its first use; its work runs in
     * the app's own process, named after the package.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    /** Digital Markets Act consent: true when the EU consent was obtained, false when not required. */
    public void initDMASystem(boolean consentObtained) {
        AnalyticsWrapper.setDmaConsent(consentObtained);
        Roi360Tracker.setConsent(consentObtained);
    }

    /** Called from the GL thread on every frame until AnalyticsWrapper.isInited() holds. */
    public void initAnalyticsSystem(Activity activity) {
        AnalyticsWrapper.init(activity != null ? activity : this);
    }

    public synchronized void initROI360System() {
        if (roiBuilderAds != null) return;
        Roi360Tracker.start(this);
        roiBuilderAds = new RoiAdsRevenue();
    }
}
