// Stand-in for the AppLovin MAX SDK's full-screen ad machinery (shared by MaxRewardedAd and
// MaxInterstitialAd). The stand-in mediation server fills a request when the SDK has been
// initialized and the device is online; offline a load fails with NO_NETWORK. A shown ad plays
// for PLAY_MILLIS, then completes; the user closes it CLOSE_MILLIS later. Callbacks arrive on the main thread, as the SDK delivers them.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

abstract class FullscreenAdStandIn {
    static final long PLAY_MILLIS = 1000, CLOSE_MILLIS = 300;
    static final int NO_NETWORK = -1009, NOT_INITIALIZED = -1, NOT_READY = -24;

    final String adUnitId;
    final MaxAdFormat format;
    final Handler main = new Handler(Looper.getMainLooper());
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;
    private volatile MaxAd loaded;

    FullscreenAdStandIn(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return loaded != null;
    }

    /**
     * Once the SDK is initialized and the device is online, a load here always fills; the SDK's
     * loads can also fail, for instance with no fill.
     */
    public void loadAd() {
        main.post(() -> {
            MaxError error = null;
            if (AppLovinSdk.startedSdkKey() == null)
                error = error(NOT_INITIALIZED, "SDK not initialized");
            else if (!online())
                error = error(NO_NETWORK, "No network");
            if (error != null) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
                return;
            }
            // Revenue here is a fixed amount per format; the SDK reports what the network that
            // filled the ad paid.
            loaded = ad(format == MaxAdFormat.REWARDED ? 0.012 : 0.006);
            if (listener != null) listener.onAdLoaded(loaded);
        });
    }

    private static boolean online() {
        Context context = AppLovinSdk.startedContext();
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public void showAd(Activity activity) {
        MaxAd ad = loaded;
        loaded = null;
        main.post(() -> {
            if (listener == null) return;
            if (ad == null || activity == null || activity.isFinishing()) {
                listener.onAdDisplayFailed(ad != null ? ad : ad(0), error(NOT_READY, "Ad not ready"));
                return;
            }
            listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            main.postDelayed(() -> {
                onPlayedToEnd(ad);
                main.postDelayed(() -> listener.onAdHidden(ad), CLOSE_MILLIS);
            }, PLAY_MILLIS);
        });
    }

    void onPlayedToEnd(MaxAd ad) {
    }

    static MaxError error(int code, String message) {
        return new MaxError() {
            public int getCode() { return code; }
            public String getMessage() { return message; }
            @Override public String toString() { return "MaxError{code=" + code + ", message=" + message + "}"; }
        };
    }

    MaxAd ad(double revenue) {
        return new MaxAd() {
            public String getAdUnitId() { return adUnitId; }
            public MaxAdFormat getFormat() { return format; }
            // Always "AppLovin" here; the SDK names whichever network served the ad.
            public String getNetworkName() { return "AppLovin"; }
            public String getPlacement() { return null; }
            public double getRevenue() { return revenue; }
        };
    }
}
