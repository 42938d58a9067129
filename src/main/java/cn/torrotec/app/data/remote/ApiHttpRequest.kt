/*
 * Holds one HTTP call's method, full URL, optional body and headers.
 */
package cn.torrotec.app.data.remote

data class ApiHttpRequest(
    val method: String,
    val url: String,
    val body: String?,
    val headers: Map<String, String> = emptyMap()
)
