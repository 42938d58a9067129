package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable

/**
 * The account as the server describes it (login's user_info, /api/auth/me, a profile update).
 */
@Serializable
data class LoginUserInfo(
    val id: Int = 0,
    val username: String = "",
    val email: String = "",
    val phone: String = ""
)
