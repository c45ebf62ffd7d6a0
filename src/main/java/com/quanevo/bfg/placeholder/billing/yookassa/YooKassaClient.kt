package com.quanevo.bfg.placeholder.billing.yookassa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.quanevo.bfg.placeholder.billing.StoreItem
import com.quanevo.bfg.placeholder.billing.yookassa.data.AmountInfo
import com.quanevo.bfg.placeholder.billing.yookassa.data.ConfirmationInfo
import com.quanevo.bfg.placeholder.billing.yookassa.data.MetadataInfo
import com.quanevo.bfg.placeholder.billing.yookassa.data.RequestInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.math.RoundingMode
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Pays an in-game store item through the YooKassa payments API at [apiUrl] (ends with "/"):
 * creates the payment from a RequestInfo, opens its confirmation page for the buyer, then reads
 * the payment back as PaymentInfo until it has succeeded or was cancelled. Results are delivered
 * on the main thread. The app holds no shop credentials: the address is a server that adds them.
 */
class YooKassaClient(private val apiUrl: String, private val returnUrl: String) {

    private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    private val gson = Gson()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())

    /**
     * [onPaid] gets the payment id and the order id; [onUnpaid] gets a Play Billing response
     * code: 5 for a price that cannot be read, 1 for a cancelled payment, 6 for any other failure.
     */
    fun pay(activity: Activity, item: StoreItem, onPaid: (String, String) -> Unit, onUnpaid: (Int) -> Unit) {
        val value = amountOf(item.price) ?: return onUnpaid(DEVELOPER_ERROR)
        val orderId = UUID.randomUUID().toString()
        val request = RequestInfo(
            amount = AmountInfo(value, "RUB"),
            description = item.productName,
            confirmation = ConfirmationInfo("redirect", return_url = returnUrl),
            capture = true,
            metadata = MetadataInfo(orderId, item.sku),
        )
        scope.launch {
            var payment = send(Request.Builder().url(apiUrl + "payments").header("Idempotence-Key", orderId)
                .post(gson.toJson(request).toRequestBody("application/json".toMediaType())).build())
            if (payment == null) return@launch deliver { onUnpaid(ERROR) }
            payment.confirmation?.confirmation_url?.let { url ->
                deliver { runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
            }
            val get = Request.Builder().url(apiUrl + "payments/" + payment.id).get().build()
            for (i in 0 until MAX_POLLS) {
                val p = payment!!
                when {
                    p.status == "succeeded" && p.paid == "true" ->
                        return@launch deliver { onPaid(p.id, p.metadata?.order_id ?: orderId) }
                    p.status == "canceled" -> return@launch deliver { onUnpaid(USER_CANCELED) }
                }
                delay(POLL_MS)
                payment = send(get) ?: p
            }
            deliver { onUnpaid(ERROR) }
        }
    }

    fun close() = scope.cancel()

    private fun send(request: Request): PaymentInfo? = try {
        http.newCall(request).execute().use { r ->
            if (r.isSuccessful) gson.fromJson(r.body!!.string(), PaymentInfo::class.java)
            else null.also { Log.w(TAG, "${request.method} ${request.url}: HTTP ${r.code}") }
        }
    } catch (e: Exception) {
        Log.w(TAG, "${request.method} ${request.url} failed", e)
        null
    }

    private fun deliver(block: () -> Unit) {
        main.post(block)
    }

    companion object {
        private const val TAG = "YooKassa"
        private const val USER_CANCELED = 1
        private const val DEVELOPER_ERROR = 5
        private const val ERROR = 6
        private const val POLL_MS = 1000L
        private const val MAX_POLLS = 900

        /**
         * The store price as YooKassa wants it, "1299.50": currency signs and spaces are dropped
         * and a decimal comma is read as a dot. Null when no positive amount remains.
         */
        @JvmStatic
        fun amountOf(price: String): String? {
            val digits = price.replace(Regex("[^\\d.,]"), "").replace(',', '.')
            val amount = digits.toBigDecimalOrNull() ?: return null
            return if (amount.signum() > 0) amount.setScale(2, RoundingMode.HALF_UP).toPlainString() else null
        }
    }
}
