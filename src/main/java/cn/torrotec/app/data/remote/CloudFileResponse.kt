/*
 * Serializable reply holding one cloud project; absent fields decode as false and null.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CloudFileResponse(
    val success: Boolean = false,
    val file: CloudProjectDto? = null,
)
