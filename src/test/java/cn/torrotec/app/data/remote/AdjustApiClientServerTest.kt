/*
 * Runs AdjustApiClient over HTTP against a local AdjustStubServer and checks both decoded results
 * and the server's refusal texts. The first test takes one account through registration, password
 * reset, a profile update, cloud project upload and download, the monthly calculation quota, and a
 * manual payment that the server then verifies. The second test checks refusals, including upload
 * conflicts caused by a stale content hash. Both tests read results through value() and failure(),
 * which turn the wrong ApiResult case into a test failure. Each test starts its own server, and
 * the server and the base-URL property are both cleared afterwards.
 */
package cn.torrotec.app.data.remote

import cn.torrotec.app.data.user.toUserSession
import cn.torrotec.stubs.server.AdjustStubServer
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdjustApiClientServerTest {
    /**
     * JUnit builds a new instance for every test, so each test starts its own server with two free
     * calculations a month.
     */
    private val server = AdjustStubServer(freeMonthlyLimit = 2).start()

    @After
    fun stop() {
        // Cleared so that a later test in the same JVM does not pick up this closed server's
        // address.
        System.clearProperty("adjust.api.baseUrl")
        server.close()
    }

    /**
     * Unwraps a success; a failure becomes an AssertionError that carries the server's message.
     */
    private fun <T> ApiResult<T>.value(): T = when (this) {
        is ApiResult.Success -> value
        is ApiResult.Failure -> throw AssertionError("request failed: $message")
    }

    /**
     * A success here throws ClassCastException, so an unexpected success also fails the test.
     */
    private fun ApiResult<*>.failure(): String = (this as ApiResult.Failure).message

    @Test
    fun accountCloudQuotaAndPaymentAgainstServer() {
        // Set before the no-argument client is built; the second test passes the URL to the
        // constructor instead.
        System.setProperty("adjust.api.baseUrl", server.baseUrl)
        val client = AdjustApiClient()
        client.health().value()
        client.register("alice", "alice@example.com", "13800000000", "pw-1", "pw-1").value()
        val first = client.login("alice", "pw-1").value().toUserSession()
        assertEquals("alice@example.com", client.currentUser(first.token).value().email)

        client.sendPasswordResetCode("alice@example.com").value()
        // resetCode reads the code the server issued for that email, and !! fails the test if no
        // code was sent.
        client.resetPassword("alice@example.com", server.resetCode("alice@example.com")!!, "pw-2").value()
        assertEquals("用户名或密码错误", client.login("alice", "pw-1").failure())
        val session = client.login("alice@example.com", "pw-2").value().toUserSession()
        assertEquals(first.userId, session.userId)
        val updated = client.updateUserProfile(session.token, session.userId, "bob", "bob@example.com", "").value()
        assertEquals("bob", updated.user.username)
        assertEquals("bob", client.currentUser(session.token).value().username)

        // The server hashes the app's canonical form (keys sorted, joined by ", "), whatever the spacing and order.
        val uploaded = client.uploadCloudProject(session.token, "网1.json", PROJECT).value()
        assertEquals(sha256("""{"net":{"NAME":"测试网"}, "stations":[], "version":"1.0"}"""), uploaded.contentHash)
        val listed = client.listCloudProjects(session.token).value().single()
        assertEquals("网1.json", listed.fileName)
        assertEquals("测试网", client.downloadCloudProject(session.token, listed.idText).value().projectName)
        val pulled = client.pullCloudProjects(session.token).value().single()
        assertEquals("测试网", client.decodeCloudProjectData(pulled)?.projectName)

        // With a limit of 2, check reports 0 used, two consumes bring it to 2, and after that
        // check and consume are both refused with the same text.
        assertEquals(0, client.checkCalculationQuota(session.token).value().used)
        client.consumeCalculationQuota(session.token).value()
        assertEquals(2, client.consumeCalculationQuota(session.token).value().used)
        assertEquals("本月计算次数已用完", client.checkCalculationQuota(session.token).failure())
        assertEquals("本月计算次数已用完", client.consumeCalculationQuota(session.token).failure())

        val order = client.createManualPaymentOrder(session.token, "monthly", "alipay").value()
        // Claiming only marks the order as claimed; the plan stays free until the server side
        // verifies it.
        assertEquals("claimed", client.claimManualPayment(session.token, order.orderNo, order.payMethod).value().status)
        assertEquals("claimed", client.manualPaymentStatus(order.orderNo).value().status)
        assertEquals("free", client.billingStatus(session.token).value().planCode)
        assertTrue(server.verifyPayment(order.orderNo))
        assertEquals("verified", client.manualPaymentStatus(order.orderNo).value().status)
        val billing = client.billingStatus(session.token).value()
        assertEquals("monthly", billing.planCode)
        assertEquals(-1, billing.monthlyLimit)
        // After verification, the check that was refused above succeeds again even though 2 runs
        // were already used.
        client.checkCalculationQuota(session.token).value()
    }

    @Test
    fun refusalsReachTheClientAsItsErrorText() {
        val client = AdjustApiClient(server.baseUrl)
        client.register("carol", "carol@example.com", "", "secret", "secret").value()
        val token = client.login("carol", "secret").value().toUserSession().token
        assertEquals("用户名或密码错误", client.login("carol", "wrong").failure())
        assertEquals("认证失败：令牌无效", client.currentUser("not-a-token").failure())
        assertEquals("认证失败：令牌无效", client.listCloudProjects("").failure())

        val stored = client.uploadCloudProject(token, "a.json", PROJECT).value()
        val edited = PROJECT.replace("测试网", "改过的网")
        val conflict = "云端文件已在其他设备修改，请先同步后再上传"
        // "stale" differs from the stored hash, so the single upload is refused with the conflict
        // text.
        assertEquals(conflict, client.uploadCloudProject(token, "a.json", edited, expectedHash = "stale").failure())
        val push = client.uploadCloudProjects(
            token,
            listOf(CloudProjectUploadSpec("a.json", edited, "stale"), CloudProjectUploadSpec("b.json", edited))
        ).value()
        // The batch result is split per file: a.json, sent with the stale hash, lands in
        // conflicts, and b.json, sent with no expected hash, is stored.
        assertEquals(listOf("a.json" to conflict), push.conflicts.map { it.filename to it.message })
        assertEquals(listOf("b.json"), push.files.map { it.fileName })
        // The stored hash as expected: the overwrite goes through.
        client.uploadCloudProject(token, "a.json", edited, expectedHash = stored.contentHash).value()
    }

    /**
     * Lowercase hex with two digits per byte, so 64 characters for SHA-256.
     */
    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private companion object {
        /**
         * Its keys are out of order and spaced differently from the canonical string hashed in the
         * first test.
         */
        const val PROJECT = """{ "version": "1.0", "stations": [], "net": { "NAME": "测试网" } }"""
    }
}
