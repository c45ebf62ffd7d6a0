/*
 * Holds one YooKassa payment object decoded by Gson, with each property bound to its JSON key
 * through @SerializedName so the Kotlin name can differ, as cancel_details and auth_details do.
 * Nested parts such as amount, recipient, confirmation and metadata decode into their own data
 * classes, while timestamps such as created_at and captured_at stay as unparsed strings.
 */
package com.quanevo.bfg.placeholder.billing.yookassa

import com.quanevo.bfg.placeholder.billing.yookassa.data.AmountInfo
import com.quanevo.bfg.placeholder.billing.yookassa.data.AuthorizationDetailsInfo
import com.quanevo.bfg.placeholder.billing.yookassa.data.CancellationDetailsInfo
import com.quanevo.bfg.placeholder.billing.yookassa.data.ConfirmationInfo
import com.quanevo.bfg.placeholder.billing.yookassa.data.DealInfo
import com.quanevo.bfg.placeholder.billing.yookassa.data.MetadataInfo
import com.quanevo.bfg.placeholder.billing.yookassa.data.PaymentMethodInfo
import com.quanevo.bfg.placeholder.billing.yookassa.data.RecipientInfo
import com.quanevo.bfg.placeholder.billing.yookassa.data.TransfersInfo
import com.google.gson.annotations.SerializedName

/**
 * Properties without a default are the ones every payment is expected to carry, and the nullable
 * ones default to null for code that builds an instance directly. Gson's String adapter reads a
 * JSON boolean as text, so test, paid and refundable hold "true" or "false" and must be compared
 * as strings, not as Boolean.
 */
data class PaymentInfo(
    @SerializedName("id")
    val id: String,

    @SerializedName("status")
    val status: String,

    @SerializedName("amount")
    val amount: AmountInfo,

    @SerializedName("income_amount")
    val income_amount: AmountInfo? = null,

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("recipient")
    val recipient: RecipientInfo,

    @SerializedName("payment_method")
    val payment_method: PaymentMethodInfo? = null,

    @SerializedName("captured_at")
    val captured_at: String? = null,

    @SerializedName("created_at")
    val created_at: String,

    @SerializedName("expires_at")
    val expires_at: String? = null,

    @SerializedName("confirmation")
    val confirmation: ConfirmationInfo? = null,

    @SerializedName("test")
    val test: String,

    @SerializedName("refunded_amount")
    val refunded_amount: AmountInfo? = null,

    @SerializedName("paid")
    val paid: String,

    @SerializedName("refundable")
    val refundable: String,

    @SerializedName("receipt_registration")
    val receipt_registration: String? = null,

    @SerializedName("metadata")
    val metadata: MetadataInfo? = null,

    @SerializedName("cancellation_details")
    val cancel_details: CancellationDetailsInfo? = null,

    @SerializedName("authorization_details")
    val auth_details: AuthorizationDetailsInfo? = null,

    @SerializedName("transfers")
    val transfers: TransfersInfo? = null,

    @SerializedName("deal")
    val deal: DealInfo? = null,

    @SerializedName("merchant_customer_id")
    val merchant_customer_id: String? = null,
)
