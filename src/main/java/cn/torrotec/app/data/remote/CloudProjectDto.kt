/*
 * Decodes a cloud project record in which every property has a default, so absent keys yield empty
 * strings, zero or null, and derives a textual id and a single size from alternative fields.
 */
package cn.torrotec.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

@Serializable
data class CloudProjectDto(
    val id: JsonElement = JsonPrimitive(""),
    @SerialName("filename") val fileName: String = "",
    @SerialName("display_name") val displayName: String = "",
    val name: String = "",
    val description: String = "",
    @SerialName("file_size") val fileSize: Long = 0,
    val size: Long = 0,
    @SerialName("content_hash") val contentHash: String = "",
    @SerialName("source_client") val sourceClient: String = "",
    @SerialName("client_updated_at") val clientUpdatedAt: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    val status: String = "",
    val data: JsonElement? = null,
) {
    /**
     * A string id "42" and a numeric 42 both give "42"; a JSON null falls through to the empty
     * string.
     */
    val idText: String
        get() = id.jsonPrimitive.contentOrNull
            ?: id.jsonPrimitive.longOrNull?.toString()
            ?: ""

    /**
     * A positive fileSize wins; with fileSize 0 and size 2048 the result is 2048.
     */
    val displaySize: Long
        get() = if (fileSize > 0) fileSize else size
}
