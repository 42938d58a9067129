/*
 * Holds an immutable snapshot of the profile screen's user, built from a UserSession by
 * fromSession. Its getters recompute quota, plan-period and contact display strings on every read.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.user.UserSession

internal data class ProfileUserState(
    val isLoggedIn: Boolean = false,
    val userId: Int = 0,
    val displayName: String = "iAdjust 用户",
    val email: String = "",
    val phone: String = "",
    val plan: String = "free",
    val planLabel: String = "免费用户",
    val usedQuota: Int = 2,
    val monthlyQuota: Int = 100,
    val periodMonth: String = "",
    val expiresAt: String? = null
) {
    /**
     * Clamped at zero so over-use never shows a negative count: monthlyQuota 100 with usedQuota
     * 120 gives 0, not -20.
     */
    val remainingQuota: Int
        get() = (monthlyQuota - usedQuota).coerceAtLeast(0)
    // A negative monthly quota means unlimited use.
    val remainingText: String
        get() = if (monthlyQuota < 0) "不限次" else "剩余 $remainingQuota/$monthlyQuota 次"
    /**
     * A monthly plan with a null or blank expiresAt gets the reset-date label rather than the
     * expiry label.
     */
    val planPeriodLabel: String
        get() = when {
            plan == "monthly" && !expiresAt.isNullOrBlank() -> "到期日"
            plan == "lifetime" -> "有效期"
            else -> "重置日期"
        }
    val planPeriodText: String
        get() = when {
            // Tries the expiry date first and falls back to the next reset date from periodMonth
            // when that gives null.
            plan == "monthly" -> dateOnlyOrNull(expiresAt) ?: nextResetDateText(periodMonth)
            plan == "lifetime" -> "永久"
            else -> nextResetDateText(periodMonth)
        }
    val contactLine: String
        get() = listOf(email, phone).map { it.trim() }.filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "APP 账号 · 云端同步已启用" }

    companion object {
        fun fromSession(session: UserSession?): ProfileUserState {
            // A null or logged-out session yields the defaults, whose isLoggedIn is false.
            return if (session == null || !session.isLoggedIn) {
                ProfileUserState()
            } else {
                ProfileUserState(
                    isLoggedIn = true,
                    userId = session.userId,
                    displayName = session.displayName,
                    email = session.email,
                    phone = session.phone,
                    plan = session.plan,
                    planLabel = session.planLabel,
                    usedQuota = session.usedQuota,
                    monthlyQuota = session.monthlyQuota,
                    periodMonth = session.periodMonth,
                    expiresAt = session.expiresAt
                )
            }
        }
    }
}
