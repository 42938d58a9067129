/*
 * Serializable login payload with account, username, password and client type.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val account: String,
    val username: String,
    val password: String,
    @SerialName("client_type") val clientType: String = "android_app"
)
