/*
 * Billing status decoded from JSON, with snake_case keys mapped to Kotlin properties.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as the free plan, 0 used, limit 100.
 */
@Serializable
data class BillingStatusDto(
    @SerialName("plan_code") val planCode: String = "free",
    val used: Int = 0,
    @SerialName("monthly_limit") val monthlyLimit: Int = 100,
    @SerialName("period_month") val periodMonth: String = "",
    @SerialName("expires_at") val expiresAt: String? = null
)
