package com.quanevo.bfg.placeholder.billing.yookassa.data

import com.google.gson.annotations.SerializedName

// The parts of a YooKassa payment (API v3) that a payment of a store item uses.

/** A sum of money: value is a decimal string with a dot, such as "129.00". */
data class AmountInfo(
    @SerializedName("value") val value: String,
    @SerializedName("currency") val currency: String,
)

/** "redirect": the buyer pays on confirmation_url and comes back to return_url. */
data class ConfirmationInfo(
    @SerializedName("type") val type: String,
    @SerializedName("return_url") val return_url: String? = null,
    @SerializedName("confirmation_url") val confirmation_url: String? = null,
)

/** Our own keys carried by the payment: the order id and the product. */
data class MetadataInfo(
    @SerializedName("order_id") val order_id: String? = null,
    @SerializedName("sku") val sku: String? = null,
)

data class RecipientInfo(
    @SerializedName("account_id") val account_id: String? = null,
    @SerializedName("gateway_id") val gateway_id: String? = null,
)

data class TransfersInfo(
    @SerializedName("account_id") val account_id: String? = null,
    @SerializedName("amount") val amount: AmountInfo? = null,
    @SerializedName("status") val status: String? = null,
)

/** Receipt data for the fiscal register: who gets it and the lines sold. */
data class ReceiptInfo(
    @SerializedName("customer") val customer: Customer? = null,
    @SerializedName("items") val items: List<Item>? = null,
) {
    data class Customer(@SerializedName("email") val email: String? = null)
    data class Item(
        @SerializedName("description") val description: String,
        @SerializedName("quantity") val quantity: String,
        @SerializedName("amount") val amount: AmountInfo,
        @SerializedName("vat_code") val vat_code: Int,
    )
}

data class PaymentMethodDataInfo(@SerializedName("type") val type: String)

data class FraudDataInfo(@SerializedName("topped_up_phone") val topped_up_phone: String? = null)

data class AuthorizationDetailsInfo(
    @SerializedName("rrn") val rrn: String? = null,
    @SerializedName("auth_code") val auth_code: String? = null,
)

/** Who cancelled (party) and why (reason), for a payment whose status is "canceled". */
data class CancellationDetailsInfo(
    @SerializedName("party") val party: String? = null,
    @SerializedName("reason") val reason: String? = null,
)

data class DealInfo(@SerializedName("id") val id: String? = null)

data class PaymentMethodInfo(
    @SerializedName("type") val type: String? = null,
    @SerializedName("id") val id: String? = null,
    @SerializedName("saved") val saved: Boolean? = null,
    @SerializedName("title") val title: String? = null,
)
