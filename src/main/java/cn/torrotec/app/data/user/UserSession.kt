/*
 * Holds the signed-in user's token, identity and billing quota as one serializable value, with
 * derived properties that turn the stored plan code and quota numbers into display values.
 */
package cn.torrotec.app.data.user

import kotlinx.serialization.Serializable

/**
 * 当前用户会话与计费状态。
 */
@Serializable
data class UserSession(
    val token: String,
    val userId: Int = 0,
    val displayName: String,
    val email: String,
    val phone: String = "",
    val plan: String,
    val usedQuota: Int,
    val monthlyQuota: Int,
    val periodMonth: String = "",
    val expiresAt: String? = null
) {
    val isLoggedIn: Boolean get() = token.isNotBlank()

    val planLabel: String
        get() = when (plan) {
            "monthly" -> "月租用户"
            "lifetime" -> "一次性购买用户"
            else -> "免费用户"
        }

    /**
     * Clamped at zero, so with monthlyQuota 100 and usedQuota 120 this gives 0, not -20.
     */
    val remainingQuota: Int get() = (monthlyQuota - usedQuota).coerceAtLeast(0)
}
