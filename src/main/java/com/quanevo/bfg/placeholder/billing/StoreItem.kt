package com.quanevo.bfg.placeholder.billing

/** An item of the game's own store, as the engine describes it in JProxy.startPurchaseItem. */
data class StoreItem(
    val sku: String,
    val productName: String,
    val productDesc: String,
    val price: String,
    val currencySymbol: String,
)
