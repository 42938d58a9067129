/*
 * Registration body. Property names are the JSON keys, except confirmPassword, which is sent as
 * confirm_password.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RegisterRequest(
    val username: String,
    val email: String,
    val phone: String,
    val password: String,
    @SerialName("confirm_password") val confirmPassword: String
)
