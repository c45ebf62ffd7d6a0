package com.quanevo.bfg.placeholder.billing

import android.util.Log
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.bfg.placeholder.StorePlatform
import com.quanevo.bfg.placeholder.billing.yookassa.YooKassaClient
import com.quanevo.cc5.R
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Currency

/**
 * The game's store. Unlocks and store items go through Google Play Billing, or through the Amazon
 * Appstore (MyPurchasingListener) on that platform; in-game store items priced in roubles are paid
 * through YooKassa. Prices reach the engine as message 5000, purchase results through
 * GameActivity.nativeCheckPurchase (message 6000). Public calls may come from any thread; the work
 * runs on the main thread.
 */
class BillingService(private val activity: GameActivity) : ActivityObserver(), PurchasesUpdatedListener,
    PurchasesResponseListener {

    private val amazon = StorePlatform.getStorePlatformType() == StorePlatform.StorePlatformType.AMAZON_APPSTORE

    /** The Amazon listener registered with the SDK, on that platform only. */
    var purchasingListener: PurchasingListener? = null
        private set

    /** Address of the YooKassa payments API, from the yookassa_api_url setting. */
    var yooKassaUrl: String = activity.getString(R.string.yookassa_api_url)
    private var yooKassa: YooKassaClient? = null

    private var client: BillingClient? = null
    private val waiting = ArrayList<Pair<(BillingClient) -> Unit, (Int) -> Unit>>()
    private val details = HashMap<String, ProductDetails>()
    /** Store items bought through Play: their callbacks by product id. */
    private val storeCallbacks = HashMap<String, (String, String) -> Unit>()
    private var flowProductId: String? = null

    override fun onCreate() {
        if (amazon) {
            purchasingListener = MyPurchasingListener().also {
                PurchasingService.registerListener(activity.applicationContext, it)
            }
            PurchasingService.getUserData()
        } else onMain { connect() }
    }

    override fun onResume() {
        if (amazon) PurchasingService.getUserData()
    }

    override fun onDestroy() {
        client?.endConnection()
        client = null
        yooKassa?.close()
    }

    fun requestDetails(ids: Array<String>, type: String) = onMain {
        if (amazon) PurchasingService.getProductData(ids.toSet())
        else queryDetails(ids.toList(), type, {}) { list -> list.forEach { sendPrice(it) } }
    }

    /** Starts the store's purchase flow. Play Billing keeps no developer payload: [payload] is unused. */
    fun purchase(productId: String, payload: String) = onMain {
        if (amazon) {
            PurchasingService.purchase(productId)
            return@onMain
        }
        val fail = { code: Int ->
            storeCallbacks.remove(productId)
            activity.nativeCheckPurchase(code, arrayOf(productId))
        }
        val known = details[productId]
        if (known != null) launchFlow(known, fail)
        else queryDetails(listOf(productId), ProductType.INAPP, fail) { list ->
            list.firstOrNull()?.let { launchFlow(it, fail) } ?: fail(BillingResponseCode.ITEM_UNAVAILABLE)
        }
    }

    /** Consumes an owned purchase given by its purchase token or by its product id. */
    fun consume(tokenOrProductId: String) = withOwned(tokenOrProductId) { c, p ->
        c.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(p.purchaseToken).build()) { r, _ ->
            Log.d(TAG, "consume ${p.products}: ${r.responseCode}")
        }
    }

    /** Acknowledges an owned purchase given by its purchase token or by its product id. */
    fun acknowledge(tokenOrProductId: String) = withOwned(tokenOrProductId) { c, p ->
        if (!p.isAcknowledged) c.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
        ) { r -> Log.d(TAG, "acknowledge ${p.products}: ${r.responseCode}") }
    }

    /** Reports the owned products (restore): on Play through nativeCheckPurchase. */
    fun getPurchases() = onMain {
        if (amazon) PurchasingService.getPurchaseUpdates(true)
        else whenReady({ code -> activity.nativeCheckPurchase(code, null) }) { c ->
            c.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build(), this)
        }
    }

    /**
     * Pays a store item: through YooKassa when it is priced in roubles, else as a store product.
     * [onComplete] gets the payment (or purchase) token and the order id once paid; an unpaid end
     * reaches the engine through nativeCheckPurchase.
     */
    fun purchaseInGameStoreItem(item: StoreItem, payload: String, onComplete: (String, String) -> Unit) = onMain {
        if (isNotForYooKassa(item)) {
            if (!amazon) storeCallbacks[item.sku] = onComplete
            purchase(item.sku, payload)
            return@onMain
        }
        val yoo = yooKassa ?: YooKassaClient(yooKassaUrl, activity.getString(R.string.yookassa_return_url))
            .also { yooKassa = it }
        yoo.pay(activity, item, onComplete) { code -> activity.nativeCheckPurchase(code, arrayOf(item.sku)) }
    }

    /** YooKassa takes roubles only. */
    fun isNotForYooKassa(item: StoreItem): Boolean =
        item.currencySymbol.trim().lowercase() !in setOf("₽", "rub", "руб", "руб.", "р.")

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode != BillingResponseCode.OK || purchases == null) {
            val id = flowProductId?.also { storeCallbacks.remove(it) }
            val code = if (result.responseCode == BillingResponseCode.OK) BillingResponseCode.ERROR else result.responseCode
            activity.nativeCheckPurchase(code, id?.let { arrayOf(it) })
            return
        }
        // A pending purchase is not paid yet: it is reported once Play sends it as purchased.
        for (p in purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
            val callback = p.products.firstNotNullOfOrNull { storeCallbacks.remove(it) }
            if (callback != null) callback(p.purchaseToken, p.orderId ?: "")
            else activity.nativeCheckPurchase(BillingResponseCode.OK, p.products.toTypedArray())
        }
    }

    override fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>) {
        if (result.responseCode != BillingResponseCode.OK) return activity.nativeCheckPurchase(result.responseCode, null)
        val owned = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        activity.nativeCheckPurchase(BillingResponseCode.OK, owned.flatMap { it.products }.toTypedArray())
    }

    private fun sendPrice(product: ProductDetails) {
        val offer = product.oneTimePurchaseOfferDetails ?: return
        val json = JSONObject()
            .put("price", offer.formattedPrice)
            .put("price_decimal", BigDecimal.valueOf(offer.priceAmountMicros, 6).stripTrailingZeros().toPlainString())
            .put("currency_symbol", runCatching { Currency.getInstance(offer.priceCurrencyCode).symbol }
                .getOrDefault(offer.priceCurrencyCode))
        activity.m_GameNativeMsgProcessor.pushMessage(5000, product.productId, json.toString())
    }

    private fun launchFlow(product: ProductDetails, fail: (Int) -> Unit) = whenReady(fail) { c ->
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build())
        ).build()
        flowProductId = product.productId
        val r = c.launchBillingFlow(activity, params)
        if (r.responseCode != BillingResponseCode.OK) fail(r.responseCode)
    }

    private fun queryDetails(ids: List<String>, type: String, fail: (Int) -> Unit, done: (List<ProductDetails>) -> Unit) =
        whenReady(fail) { c ->
            val products = ids.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build() }
            c.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { r, list ->
                onMain {
                    if (r.responseCode != BillingResponseCode.OK) fail(r.responseCode)
                    else {
                        list.forEach { details[it.productId] = it }
                        done(list)
                    }
                }
            }
        }

    /** Runs [action] on each owned purchase whose token or product id is [tokenOrProductId]. */
    private fun withOwned(tokenOrProductId: String, action: (BillingClient, Purchase) -> Unit) = onMain {
        // Amazon consumables are fulfilled by MyPurchasingListener when their receipt arrives.
        if (!amazon) whenReady({ code -> Log.w(TAG, "store unavailable ($code) for $tokenOrProductId") }) { c ->
            c.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build()) { _, list ->
                onMain {
                    list.filter { it.purchaseToken == tokenOrProductId || tokenOrProductId in it.products }
                        .forEach { action(c, it) }
                }
            }
        }
    }

    /** Runs [run] once the client is connected, or [fail] with the setup's response code. */
    private fun whenReady(fail: (Int) -> Unit, run: (BillingClient) -> Unit) {
        val c = client
        if (c != null && c.isReady) return run(c)
        waiting.add(run to fail)
        if (c == null || c.connectionState != BillingClient.ConnectionState.CONNECTING) connect()
    }

    private fun connect() {
        val c = client ?: BillingClient.newBuilder(activity).setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build().also { client = it }
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) = onMain {
                val jobs = waiting.toList()
                waiting.clear()
                for ((run, fail) in jobs) {
                    if (result.responseCode == BillingResponseCode.OK && client === c) run(c) else fail(result.responseCode)
                }
            }

            // The next request connects again.
            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun onMain(block: () -> Unit) = activity.runOnUiThread(block)

    companion object {
        private const val TAG = "BillingService"
    }
}
