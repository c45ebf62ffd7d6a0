/*
 * Builds each MAX interstitial through the base class, with this object as its ad and revenue
 * listener. It turns the base class's notify hooks into the engine messages listed above. Paid
 * revenue is reported in USD under "appLovin" to the app's ROI builder, when there is one, and to
 * analytics.
 */
package com.quanevo.bfg.placeholder.videoAds.AppLovinMax

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.quanevo.analytics.AdsDataModel
import com.quanevo.analytics.AnalyticsWrapper
import com.quanevo.bfg.placeholder.App
import com.quanevo.bfg.placeholder.GameActivity

/**
 * Interstitial ads on the same base as the rewarded listener; the engine gets the same 8000
 * codes: 6 ready, 1 opened, 2 closed, 5 load failed, 4 not shown.
 */
class AppLovinMaxInterstitialListener(adUnitIds: List<String>) :
    BaseAppLovinMaxAdListener<MaxInterstitialAd>(adUnitIds) {

    override fun getLogTag() = "AppLovinMaxInterstitialListener"

    override fun createAdInstance(adUnitId: String) =
        MaxInterstitialAd(adUnitId, App.getApp()).apply {
            setListener(this@AppLovinMaxInterstitialListener)
            setRevenueListener(this@AppLovinMaxInterstitialListener)
        }

    override fun loadAdInternal(ad: MaxInterstitialAd) = ad.loadAd()

    override fun showAdInstance(ad: MaxInterstitialAd) {
        // With no game activity the ad is not shown, and nothing is reported from here.
        ad.showAd(GameActivity.getGameActivity() ?: return)
    }

    override fun isAdReady(ad: MaxInterstitialAd) = ad.isReady()

    override fun getAdUnitId(ad: MaxInterstitialAd): String? = ad.adUnitId

    /** Loads an ad, or reports the one that is ready. */
    fun load() {
        // A ready instance is reported without a new load; otherwise, including before any
        // instance exists, the base class loads one.
        if (adInstance?.let { isAdReady(it) } == true) notifyReady() else loadAdAsync(0)
    }

    override fun notifyReady() = pushMessage("6")
    override fun notifyOpened() = pushMessage("1")
    override fun notifyClosed() = pushMessage("2")
    override fun notifyLoadFailed() = pushMessage("5")
    override fun notifyDisplayFailed() = pushMessage("4")

    /**
     * The SDK callback is passed to the base class's onAdRevenuePaired rather than reported here.
     */
    override fun onAdRevenuePaid(ad: MaxAd) = onAdRevenuePaired(ad)

    override fun onAdRevenuePaidInternal(ad: MaxAd) {
        val data = AdsDataModel("appLovin", ad.networkName, ad.format.label, ad.adUnitId, ad.revenue, "USD")
        App.getApp().roiBuilderAds?.sendRevenue(data)
        AnalyticsWrapper.sendRevenueAds(GameActivity.getGameActivity(), data)
    }
}
