package cn.torrotec.app.data.remote

import java.net.HttpURLConnection
import java.net.URLEncoder
import kotlin.io.use
import kotlin.text.Charsets

/**
 * Detects common English server or network error text in a response body.
 */
internal fun String.hasEnglishServerError(): Boolean {
    // The checks are case-insensitive substring matches on the whole body.
    val text = lowercase()
    return "api route not found" in text ||
        "route not found" in text ||
        "not found" in text ||
        "bad gateway" in text ||
        "gateway timeout" in text ||
        "internal server error" in text ||
        "service unavailable" in text ||
        "could not connect" in text ||
        "cannot connect" in text ||
        "timed out" in text ||
        "offline" in text ||
        "network connection" in text ||
        "internet connection" in text ||
        "dns" in text
}

/**
 * Non-2xx codes read errorStream, which may be null and then gives an empty body. The connection
 * is disconnected even when reading throws.
 */
internal fun HttpURLConnection.useResponse(): ApiHttpResponse {
    try {
        val code = responseCode
        val stream = if (code in 200..299) {
            inputStream
        } else {
            errorStream
        }
        return ApiHttpResponse(code, stream?.use { it.readBytes().decodeToString() }.orEmpty())
    } finally {
        disconnect()
    }
}

/**
 * URLEncoder does form encoding and turns spaces into "+". Those become %20 for a path segment. A
 * literal "+" is already %2B, so it is unaffected.
 */
internal fun String.urlPathSegment(): String =
    URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")
