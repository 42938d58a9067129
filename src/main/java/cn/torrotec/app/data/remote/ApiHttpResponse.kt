/*
 * Status code and decoded body text of one HTTP exchange.
 */
package cn.torrotec.app.data.remote

data class ApiHttpResponse(
    val code: Int,
    val body: String
)
