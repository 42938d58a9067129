/*
 * Defines the JSON body for a project upload, mapping Kotlin property names to snake_case wire
 * keys through SerialName.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The project travels in data as an already parsed JsonElement rather than as a raw string.
 */
@Serializable
data class CloudProjectUploadRequest(
    @SerialName("filename") val fileName: String,
    @SerialName("display_name") val displayName: String,
    val data: JsonElement,
    @SerialName("source_client") val sourceClient: String,
    @SerialName("client_updated_at") val clientUpdatedAt: String = "",
    @SerialName("expected_hash") val expectedHash: String = ""
)
