/*
 * Carries a manual payment order's status, decoded from JSON whose snake_case keys map onto
 * camelCase properties.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the payload decode to empty strings or a zero
 * amount instead of failing.
 */
@Serializable
data class ManualPaymentStatusDto(
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("plan_type") val planType: String = "",
    val amount: Double = 0.0,
    @SerialName("pay_method") val payMethod: String = "",
    val status: String = "",
    @SerialName("paid_at") val paidAt: String = "",
    @SerialName("verified_at") val verifiedAt: String = "",
    @SerialName("expire_at") val expireAt: String = "",
    @SerialName("created_at") val createdAt: String = ""
)
