/*
 * Holds the decoded login reply; each field has a default, so a missing JSON key gives an empty
 * string, plan free, or quota 0 of 100.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * token and accessToken read two separate keys, token and access_token.
 */
@Serializable
data class LoginResponse(
    val token: String = "",
    @SerialName("access_token") val accessToken: String = "",
    val displayName: String = "",
    val email: String = "",
    val plan: String = "free",
    val usedQuota: Int = 0,
    val monthlyQuota: Int = 100,
    @SerialName("user_info") val userInfo: LoginUserInfo? = null,
    val billing: BillingStatusDto? = null
)
