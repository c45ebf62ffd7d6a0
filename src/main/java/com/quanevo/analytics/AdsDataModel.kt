package com.quanevo.analytics

/** Revenue of one shown ad, as the mediation reports it. */
data class AdsDataModel(
    val platform: String,
    val network: String,
    val format: String,
    val adUnitId: String,
    val revenue: Double,
    val currency: String,
)
