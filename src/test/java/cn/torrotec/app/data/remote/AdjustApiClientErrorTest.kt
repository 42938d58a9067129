/*
 * Tests how AdjustApiClient turns failed responses into messages, using an HttpTransport stub that
 * either returns a fixed status and body or throws.
 */
package cn.torrotec.app.data.remote

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test

class AdjustApiClientErrorTest {
    private fun failureFor(code: Int, body: String, login: Boolean = false): String {
        val client = AdjustApiClient("http://server", HttpTransport { ApiHttpResponse(code, body) })
        val result = if (login) client.login("a", "b") else client.health()
        // The cast throws ClassCastException if the client reports success, so each case also
        // asserts failure.
        return (result as ApiResult.Failure).message
    }

    @Test
    fun errorTextComesFromDetailThenMessageThenStatus() {
        assertEquals("订单不存在", failureFor(404, """{"detail":{"message":"订单不存在"}}"""))
        assertEquals("邮箱已被注册", failureFor(400, """{"detail":"邮箱已被注册"}"""))
        assertEquals("参数错误", failureFor(422, """{"message":"参数错误"}"""))
        // A body that is not JSON falls back to the status code as text.
        assertEquals("502", failureFor(502, "<html>bad</html>"))
        // A 404 whose detail is the plain Not Found text gets a fixed message instead.
        assertEquals("服务器接口暂时不可用，请稍后重试或联系管理员。", failureFor(404, """{"detail":"Not Found"}"""))
    }

    @Test
    fun loginHidesUnauthorizedAndNetworkFailuresAreBlank() {
        assertEquals("", failureFor(401, """{"detail":"认证失败"}""", login = true))
        // A thrown IOException also gives an empty message.
        val offline = AdjustApiClient("http://server", HttpTransport { throw IOException("refused") })
        assertEquals("", (offline.health() as ApiResult.Failure).message)
    }
}
