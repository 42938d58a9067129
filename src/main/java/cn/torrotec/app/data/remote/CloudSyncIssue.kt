package cn.torrotec.app.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Both fields have defaults, so an issue missing either key still decodes. message gives "" when
 * detail is null, an array, or lacks message.
 */
@Serializable
data class CloudSyncIssue(
    val filename: String = "",
    val detail: JsonElement? = null,
) {
    // Uses detail.message when detail is an object, otherwise detail itself as a primitive.
    val message: String
        get() = runCatching {
            (detail as? JsonObject)?.get("message")?.jsonPrimitive?.contentOrNull
                ?: detail?.jsonPrimitive?.contentOrNull.orEmpty()
        }.getOrDefault("")
}
