/*
 * Models the JSON body of a payment request as a Kotlin data class that Gson reads and writes,
 * with each property tied to its snake_case key through @SerializedName.
 */
package com.quanevo.bfg.placeholder.billing.yookassa.data

import com.google.gson.annotations.SerializedName

/**
 * Only amount has to be given, since every other property defaults to null. Gson by default leaves
 * null properties out of the JSON it writes. A request built with just an amount therefore
 * serializes to a body holding only the amount key, unless the Gson instance has serializeNulls
 * enabled.
 */
data class RequestInfo(
    @SerializedName("amount")
    val amount: AmountInfo,

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("receipt")
    val receipt: ReceiptInfo? = null,

    @SerializedName("recipient")
    val recipient: RecipientInfo? = null,

    @SerializedName("payment_token")
    val payment_token: String? = null,

    @SerializedName("payment_method_id")
    val payment_method_id: String? = null,

    @SerializedName("payment_method_data")
    val payment_method_data: PaymentMethodDataInfo? = null,

    @SerializedName("confirmation")
    val confirmation: ConfirmationInfo? = null,

    @SerializedName("save_payment_method")
    val save_payment_method: Boolean? = null,

    @SerializedName("capture")
    val capture: Boolean? = null,

    @SerializedName("client_ip")
    val client_ip: ConfirmationInfo? = null,

    @SerializedName("metadata")
    val metadata: MetadataInfo? = null,

    @SerializedName("airline")
    val airline: AmountInfo? = null,

    @SerializedName("transfers")
    val transfers: TransfersInfo? = null,

    @SerializedName("deal")
    val deal: DealInfo? = null,

    @SerializedName("fraud_data")
    val fraud_data: FraudDataInfo? = null,

    @SerializedName("merchant_customer_id")
    val merchant_customer_id: String? = null,
)
