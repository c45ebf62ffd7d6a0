/*
 * Adapts AppLovin MAX rewarded video ads to a shared base listener, supplying how instances are
 * created, shown, checked for readiness and loaded. Each instance built by createAdInstance
 * registers this object as both its event and revenue listener, so its callbacks come back here.
 * Lifecycle notifications become short message codes sent through pushMessage, while reward and
 * revenue callbacks are also forwarded to analytics.
 */
package com.quanevo.bfg.placeholder.videoAds.AppLovinMax

import android.widget.Toast
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.quanevo.analytics.AdViewEvent
import com.quanevo.analytics.AdsDataModel
import com.quanevo.analytics.AnalyticsWrapper
import com.quanevo.bfg.placeholder.App
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.cc5.BuildConfig

/**
 * By default the ad unit IDs come from the build configuration, and both arguments are passed
 * straight to the base class.
 */
class AppLovinMaxVideoListener(
    adUnitIds: List<String> = BuildConfig.APP_LOVIN_MAX_REWARDED_AD_UNIT.toList(),
    rotateAfterShow: Boolean = false
) : BaseAppLovinMaxAdListener<MaxRewardedAd>(adUnitIds, rotateAfterShow), MaxRewardedAdListener {

    override fun getLogTag() = "AppLovinMaxVideoListener"

    override fun createAdInstance(adUnitId: String): MaxRewardedAd {
        return MaxRewardedAd.getInstance(adUnitId).apply {
            setListener(this@AppLovinMaxVideoListener)
            setRevenueListener(this@AppLovinMaxVideoListener)
        }
    }

    override fun showAdInstance(ad: MaxRewardedAd) {
        // With no current game activity, the call returns without showing anything and without
        // pushing any message.
        val gameActivity = GameActivity.getGameActivity() ?: return
        ad.showAd(gameActivity)
    }

    override fun isAdReady(ad: MaxRewardedAd): Boolean {
        return ad.isReady()
    }

    override fun loadAdInternal(ad: MaxRewardedAd) {
        ad.loadAd()
    }

    override fun getAdUnitId(ad: MaxRewardedAd): String? {
        return ad.adUnitId
    }

    override fun notifyReady() {
        pushMessage("6")
    }

    override fun notifyOpened() {
        pushMessage("1")
    }

    override fun notifyClosed() {
        pushMessage("2")
    }

    override fun notifyLoadFailed() {
        pushMessage("5")
    }

    override fun notifyDisplayFailed() {
        pushMessage("4")
        // The failure code is pushed even when no activity exists, but the toast appears only if
        // one does.
        GameActivity.getGameActivity()?.let { activity ->
            Toast.makeText(
                activity,
                "ADS is not available, try again in a few minutes.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onRewarded(ad: MaxAd) {
        pushMessage("3")
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        // The reward code is pushed through onRewarded first, and then a USER_REWARDED view event
        // is sent to analytics.
        onRewarded(ad)
        AnalyticsWrapper.sendAdViewEvent(
            GameActivity.getGameActivity(),
            adViewEventListener.getAdData(ad, AdViewEvent.EventType.USER_REWARDED)
        )
    }

    override fun onAdRevenuePaidInternal(maxAd: MaxAd) {
        val revenue = maxAd.revenue
        val networkName: String = maxAd.networkName
        val format: String = maxAd.format.label
        val adUnitId: String = maxAd.adUnitId
        val adsDataModel = AdsDataModel(
            "appLovin",
            networkName,
            format,
            adUnitId,
            revenue,
            "USD"
        )
        // If roiBuilderAds is null, that sink is skipped and only AnalyticsWrapper receives the
        // revenue, which is labelled with the appLovin source and USD.
        App.getApp().roiBuilderAds?.sendRevenue(adsDataModel)
        AnalyticsWrapper.sendRevenueAds(GameActivity.getGameActivity(), adsDataModel)
    }

    override fun onAdRevenuePaid(maxAd: MaxAd) {
        // Revenue is reported first, and the AD_REVENUE_PAID view event is sent after it.
        onAdRevenuePaidInternal(maxAd)
        AnalyticsWrapper.sendAdViewEvent(
            GameActivity.getGameActivity(),
            adViewEventListener.getAdData(maxAd, AdViewEvent.EventType.AD_REVENUE_PAID)
        )
    }
}
