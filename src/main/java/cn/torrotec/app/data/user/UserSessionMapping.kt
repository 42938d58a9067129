/*
 * Builds UserSession values from server responses: toUserSession makes a full session from a login
 * reply, and withBillingStatus replaces only the billing fields of an existing session, keeping
 * its token and identity.
 */
package cn.torrotec.app.data.user

import cn.torrotec.app.data.remote.BillingStatusDto
import cn.torrotec.app.data.remote.LoginResponse

internal fun UserSession.withBillingStatus(billing: BillingStatusDto): UserSession = copy(
    plan = billing.planCode,
    usedQuota = billing.used,
    monthlyQuota = billing.monthlyLimit,
    periodMonth = billing.periodMonth,
    expiresAt = billing.expiresAt
)

internal fun LoginResponse.toUserSession(): UserSession {
    // Each top-level field is used when non-blank; otherwise the value falls back to accessToken
    // or the nested userInfo.
    val bearerToken = token.ifBlank { accessToken }
    val username = displayName.ifBlank { userInfo?.username ?: "" }
    val emailValue = email.ifBlank { userInfo?.email ?: "" }
    val phoneValue = userInfo?.phone ?: ""
    val userId = userInfo?.id ?: 0
    val resolvedPlan = billing?.planCode ?: plan
    val resolvedUsedQuota = billing?.used ?: usedQuota
    // A negative billing limit such as -1 is ignored, and the top-level monthlyQuota is used
    // instead.
    val resolvedMonthlyQuota = billing?.monthlyLimit?.takeIf { it >= 0 } ?: monthlyQuota
    val resolvedPeriodMonth = billing?.periodMonth ?: ""
    val resolvedExpiresAt = billing?.expiresAt
    
    // The name falls back from username to email to a fixed default, so it is never blank.
    val resolvedName = when {
        username.isNotBlank() -> username
        emailValue.isNotBlank() -> emailValue
        else -> "iAdjust 用户"
    }
    
    return UserSession(
        token = bearerToken,
        userId = userId,
        displayName = resolvedName,
        email = emailValue,
        phone = phoneValue,
        plan = resolvedPlan,
        usedQuota = resolvedUsedQuota,
        monthlyQuota = resolvedMonthlyQuota,
        periodMonth = resolvedPeriodMonth,
        expiresAt = resolvedExpiresAt
    )
}
