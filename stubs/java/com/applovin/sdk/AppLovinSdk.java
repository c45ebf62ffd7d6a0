// Stand-in for the AppLovin MAX SDK entry point (com.applovin:applovin-sdk), called members only.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private final Context context;
    private volatile AppLovinSdkInitializationConfiguration configuration;

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new AppLovinSdk(context);
        return instance;
    }

    /** The SDK key of the running SDK, or null before initialize. */
    public static String startedSdkKey() {
        AppLovinSdk sdk = instance;
        return sdk == null || sdk.configuration == null ? null : sdk.configuration.getSdkKey();
    }

    /** The application context of the running SDK. */
    public static Context startedContext() {
        return instance.context;
    }

    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        if (config.getSdkKey() == null || config.getSdkKey().isEmpty())
            throw new IllegalArgumentException("No SDK key specified");
        configuration = config;
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }

    public boolean isInitialized() {
        return configuration != null;
    }

    /** The real SDK opens its debugger screen; the stand-in shows the SDK state. */
    public void showMediationDebugger() {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
                "MAX Mediation Debugger: SDK " + (isInitialized() ? "initialized" : "not initialized"),
                Toast.LENGTH_LONG).show());
    }
}
