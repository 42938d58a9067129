/*
 * Profile update body with username, email and phone under their own names.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class UserUpdateRequest(
    val username: String,
    val email: String,
    val phone: String
)
