/*
 * Null-safe lookups on a JSON object map that try the given keys in order and return the first
 * usable primitive value. They return null when the map is null, when no key is given, or when no
 * key yields a usable value. Objects and arrays under a key are skipped like missing keys.
 */
package cn.torrotec.app.domain.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

// ===== JsonObject 解析扩展 =====

/** 多键回退取 double。 */
fun Map<String, JsonElement>?.doubleValue(vararg keys: String): Double? {
    if (this == null) return null
    for (k in keys) {
        val primitive = this[k] as? JsonPrimitive ?: continue
        // The first key with a parsable number wins, so later keys only act as fallbacks.
        primitive.doubleOrNull?.let { return it }
        primitive.content.toDoubleOrNull()?.let { return it }
    }
    return null
}

fun Map<String, JsonElement>?.stringValue(vararg keys: String): String? {
    if (this == null) return null
    for (k in keys) {
        val primitive = this[k] as? JsonPrimitive ?: continue
        // A JSON null has no content and counts as absent too.
        val content = primitive.contentOrNull ?: continue
        // Blank text under an earlier key falls through, so {"a":" ","b":"x"} with keys a, b
        // yields "x".
        if (content.isNotBlank()) return content
    }
    return null
}

fun Map<String, JsonElement>?.booleanValue(vararg keys: String): Boolean? {
    if (this == null) return null
    for (k in keys) {
        val primitive = this[k] as? JsonPrimitive ?: continue
        primitive.booleanOrNull?.let { return it }
        primitive.content.toBooleanStrictOrNull()?.let { return it }
    }
    return null
}
