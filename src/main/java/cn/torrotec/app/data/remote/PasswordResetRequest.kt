/*
 * Serializable payload pairing an email and code with a new password.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequest(
    val email: String,
    val code: String,
    @SerialName("new_password")
    val newPassword: String,
)
