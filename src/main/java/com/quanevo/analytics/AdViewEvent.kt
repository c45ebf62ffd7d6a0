package com.quanevo.analytics

/** One ad view step for AnalyticsWrapper.sendAdViewEvent; the ad fields are null when no ad is at hand. */
data class AdViewEvent(
    val eventType: EventType,
    val adUnitId: String? = null,
    val networkName: String? = null,
    val adFormat: String? = null,
    val revenue: Double? = null,
) {
    enum class EventType { SHOW_AD, AD_DISPLAYED, DISPLAY_AD_FAILED, AD_HIDDEN, USER_REWARDED, AD_REVENUE_PAID }
}
