/*
 * Request body naming an order and a payment method, sent as order_no and pay_method.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ManualPaymentClaimRequest(
    @SerialName("order_no") val orderNo: String,
    @SerialName("pay_method") val payMethod: String
)
