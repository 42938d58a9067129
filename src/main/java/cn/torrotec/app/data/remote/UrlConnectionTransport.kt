/*
 * Sends an ApiHttpRequest through a new HttpURLConnection. The method and headers are copied and
 * the optional body is written, then useResponse produces the ApiHttpResponse.
 */
package cn.torrotec.app.data.remote

import java.net.HttpURLConnection
import java.net.URL

/**
 * Default transport: one HttpURLConnection per request; the body, when present, goes as UTF-8 JSON.
 */
class UrlConnectionTransport : HttpTransport {
    override fun execute(request: ApiHttpRequest): ApiHttpResponse {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        connection.requestMethod = request.method
        request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (request.body != null) {
            // doOutput must be set before outputStream is requested. The Content-Type set here
            // replaces a caller header of that exact name.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(request.body.toByteArray(Charsets.UTF_8)) }
        }
        return connection.useResponse()
    }
}
