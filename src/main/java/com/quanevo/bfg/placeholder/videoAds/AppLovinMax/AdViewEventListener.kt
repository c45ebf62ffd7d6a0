package com.quanevo.bfg.placeholder.videoAds.AppLovinMax

import com.applovin.mediation.MaxAd
import com.quanevo.analytics.AdViewEvent

/**
 * Builds the analytics event of one ad view step from the ad at hand (null before an ad exists).
 */
class AdViewEventListener {
    fun getAdData(ad: MaxAd?, type: AdViewEvent.EventType) =
        AdViewEvent(type, ad?.adUnitId, ad?.networkName, ad?.format?.label, ad?.revenue)
}
