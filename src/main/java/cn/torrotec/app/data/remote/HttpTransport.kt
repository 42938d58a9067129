/*
 * A fun interface, so a lambda can map an ApiHttpRequest to an ApiHttpResponse or throw
 * IOException.
 */
package cn.torrotec.app.data.remote

import java.io.IOException

fun interface HttpTransport {
    @Throws(IOException::class)
    fun execute(request: ApiHttpRequest): ApiHttpResponse
}
