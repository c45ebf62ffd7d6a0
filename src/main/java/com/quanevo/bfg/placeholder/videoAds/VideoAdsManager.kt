/*
 * onCreate starts the SDK with the key from resources and builds the rewarded listener straight
 * after the initialize call, without waiting for its completion callback, which only logs. The
 * interstitial listener is built lazily on the first load or show, and onDestroy closes both
 * listeners and drops them. Every public call except the no-argument show posts its work to the
 * main handler; that one delegates to a method that does.
 */
package com.quanevo.bfg.placeholder.videoAds

import android.os.Handler
import android.os.Looper
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.quanevo.bfg.placeholder.App
import com.quanevo.bfg.placeholder.Util
import com.quanevo.bfg.placeholder.billing.ActivityObserver
import com.quanevo.bfg.placeholder.videoAds.AppLovinMax.AppLovinMaxInterstitialListener
import com.quanevo.bfg.placeholder.videoAds.AppLovinMax.AppLovinMaxVideoListener
import com.quanevo.cc5.R

/**
 * Rewarded and interstitial ads through AppLovin MAX. The engine calls arrive on the GL thread and
 * are moved to the main thread; the SDK is started before the listeners, which load at once.
 */
class VideoAdsManager : ActivityObserver() {

    private val main = Handler(Looper.getMainLooper())
    private var videoListener: AppLovinMaxVideoListener? = null
    private var interstitialListener: AppLovinMaxInterstitialListener? = null

    override fun onCreate() {
        val app = App.getApp()
        AppLovinSdk.getInstance(app).initialize(
            AppLovinSdkInitializationConfiguration.builder(app.getString(R.string.applovin_sdk_key), app).build()
        ) { Util.debugLog(TAG, "AppLovin SDK initialized") }
        videoListener = AppLovinMaxVideoListener()
    }

    override fun onDestroy() {
        videoListener?.close()
        interstitialListener?.close()
        videoListener = null
        interstitialListener = null
    }

    /**
     * Creates the listener from the ad unit array on first use and keeps it; after onDestroy the
     * next call builds a new one.
     */
    private fun interstitial(): AppLovinMaxInterstitialListener =
        interstitialListener ?: AppLovinMaxInterstitialListener(
            App.getApp().resources.getStringArray(R.array.applovin_max_interstitial_ad_unit).toList()
        ).also { interstitialListener = it }

    fun loadInterstitialAds() {
        main.post {
            val listener = interstitialListener
            if (listener != null) listener.load() else interstitial() // a new listener loads at once
        }
    }

    fun debugAds() {
        main.post { AppLovinSdk.getInstance(App.getApp()).showMediationDebugger() }
    }

    fun showVideoAds(name: String?) {
        Util.debugLog(TAG, "showVideoAds: $name")
        // Does nothing while no rewarded listener exists, that is before onCreate or after
        // onDestroy.
        main.post { videoListener?.showAd() }
    }

    fun showInterstitialAds(name: String?) {
        Util.debugLog(TAG, "showInterstitialAds: $name")
        main.post { interstitial().showAd() }
    }

    /**
     * For callers that have no placement name.
     */
    fun showInterstitialAds() = showInterstitialAds(null)

    companion object {
        private const val TAG = "VideoAdsManager"
    }
}
