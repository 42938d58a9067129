/*
 * Serializable payload with a single email field, encoded under the key email.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetCodeRequest(
    val email: String,
)
