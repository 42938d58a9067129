/*
 * Holds a decoded user-update reply; absent fields default to false and LoginUserInfo().
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UserUpdateResponse(
    val success: Boolean = false,
    val user: LoginUserInfo = LoginUserInfo(),
)
