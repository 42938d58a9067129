/*
 * Holds one manual payment order decoded by kotlinx.serialization, mapping snake_case JSON keys
 * onto properties.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty string or 0.0 rather than
 * failing.
 */
@Serializable
data class ManualPaymentOrderDto(
    @SerialName("order_no") val orderNo: String = "",
    val amount: Double = 0.0,
    @SerialName("plan_type") val planType: String = "",
    @SerialName("plan_label") val planLabel: String = "",
    @SerialName("pay_method") val payMethod: String = "",
    @SerialName("expire_at") val expireAt: String = "",
    @SerialName("created_at") val createdAt: String = ""
)
