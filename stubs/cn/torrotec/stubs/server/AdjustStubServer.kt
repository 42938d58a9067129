// Replacement server. The app's account/cloud/billing backend can't be
// had here, so this small in-memory HTTP server on the JDK's com.sun.net.httpserver serves every
// endpoint AdjustApiClient calls. Tests and runs start it in-process on a free port; what a mail or
// an administrator would do (reset codes, payment verification) is reachable from Kotlin only.
package cn.torrotec.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.logging.Logger
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Feedback as stored by the server. */
data class StubFeedback(val userId: Int?, val content: String, val contact: String?)

/**
 * Usage: `val server = AdjustStubServer().start()`, point the client at [baseUrl]
 * (`AdjustApiClient(server.baseUrl)` or the system property `adjust.api.baseUrl`), `server.close()`.
 * Free accounts get [freeMonthlyLimit] calculations a month; paid plans are unlimited.
 */
class AdjustStubServer(private val freeMonthlyLimit: Int = 100) : AutoCloseable {
    private class User(val id: Int, var username: String, var email: String, var phone: String) {
        var salt = ByteArray(0)
        var passwordHash = ByteArray(0)
        var plan = "free"
        var used = 0
        var periodMonth = ""
        var expiresAt: String? = null
    }

    private class CloudFile(val id: Int, val ownerId: Int, val fileName: String, val createdAt: String) {
        var displayName = ""
        var sourceClient = ""
        var clientUpdatedAt = ""
        var data: JsonElement = JsonNull
        var hash = ""
        var size = 0L
        var updatedAt = ""
    }

    private class Order(
        val orderNo: String, val userId: Int, val planType: String, val amount: Double,
        val payMethod: String, val expireAt: String, val createdAt: String
    ) {
        var status = "pending"
        var paidAt = ""
        var verifiedAt = ""
    }

    private class ApiError(val status: Int, val detail: String) : Exception(detail)

    private val log = Logger.getLogger(AdjustStubServer::class.java.name)
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Int>()
    private val resetCodes = mutableMapOf<String, String>()
    private val files = mutableMapOf<Int, CloudFile>()
    private val orders = mutableMapOf<String, Order>()
    private val feedback = mutableListOf<StubFeedback>()
    private var nextId = 1

    val baseUrl: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    fun start(): AdjustStubServer {
        server.createContext("/") { handle(it) }
        server.start()
        log.info("replacement API server listening on $baseUrl")
        return this
    }

    override fun close() = server.stop(0)

    /** The last password-reset code sent to [email] (the server has no mail), or null. */
    @Synchronized
    fun resetCode(email: String): String? = resetCodes[email.trim().lowercase()]

    @Synchronized
    fun feedback(): List<StubFeedback> = feedback.toList()

    /** The administrator's confirmation of a manual payment: marks the order verified, upgrades the plan. */
    @Synchronized
    fun verifyPayment(orderNo: String): Boolean {
        val order = orders[orderNo] ?: return false
        val user = users.first { it.id == order.userId }
        order.status = "verified"
        order.paidAt = order.paidAt.ifBlank { now() }
        order.verifiedAt = now()
        if (order.planType == "lifetime") {
            user.plan = "lifetime"
            user.expiresAt = null
        } else if (user.plan != "lifetime") {
            val base = user.expiresAt?.let(Instant::parse)?.takeIf { user.plan == "monthly" && it > Instant.now() }
                ?: Instant.now()
            user.plan = "monthly"
            user.expiresAt = base.atOffset(ZoneOffset.UTC).plusMonths(1).toInstant().truncatedTo(ChronoUnit.SECONDS).toString()
        }
        log.info("order $orderNo verified: ${user.username} now on ${user.plan}")
        return true
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().decodeToString()
        val (status, reply) = try {
            200 to route(exchange, text)
        } catch (error: ApiError) {
            error.status to detail(error.detail)
        } catch (error: IllegalArgumentException) {
            400 to detail("请求格式错误")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, text: String): JsonElement {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.removePrefix("/api/").trimEnd('/').split('/')
        val body by lazy { if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject }
        val user by lazy { authorize(exchange) }
        return when {
            method == "GET" && path == listOf("health") -> buildJsonObject { put("status", "ok") }
            method == "POST" && path == listOf("auth", "login") -> login(body)
            method == "POST" && path == listOf("auth", "register") -> register(body)
            method == "GET" && path == listOf("auth", "me") -> userJson(user)
            method == "POST" && path == listOf("users", "forgot-password", "send-code") -> sendResetCode(body)
            method == "POST" && path == listOf("users", "forgot-password", "reset") -> resetPassword(body)
            method == "PUT" && path.size == 2 && path[0] == "users" -> updateProfile(user, path[1], body)
            method == "PUT" && path.size == 3 && path[0] == "users" && path[2] == "password" ->
                changePassword(user, path[1], body)
            method == "POST" && path == listOf("feedback") -> storeFeedback(exchange, body)
            method == "GET" && path == listOf("cloud", "files") -> filesReply(user, withData = false)
            method == "GET" && path.size == 3 && path[0] == "cloud" && path[1] == "files" -> {
                val owner = user
                val file = path[2].toIntOrNull()?.let(files::get)?.takeIf { it.ownerId == owner.id }
                    ?: throw ApiError(404, "文件不存在")
                buildJsonObject { put("success", true); put("file", fileJson(file, withData = true)) }
            }
            method == "POST" && path == listOf("cloud", "files") ->
                buildJsonObject { put("success", true); put("file", fileJson(saveFile(user, body), withData = false)) }
            method == "POST" && path == listOf("cloud", "sync", "push") -> push(user, body)
            method == "GET" && path == listOf("cloud", "sync", "pull") -> filesReply(user, withData = true)
            method == "GET" && path == listOf("billing", "status") -> billingReply(user)
            method == "POST" && path == listOf("billing", "check-calculate") -> billingReply(withinQuota(user))
            method == "POST" && path == listOf("billing", "consume-calculate") ->
                billingReply(withinQuota(user).also { it.used += 1 })
            method == "POST" && path == listOf("billing", "google-play", "verify") -> {
                user
                throw ApiError(400, "此服务器无法验证 Google Play 购买，请使用人工支付")
            }
            method == "POST" && path == listOf("payment", "create") -> createOrder(user, body)
            method == "POST" && path == listOf("payment", "claim") -> claimOrder(user, body)
            method == "GET" && path.size == 3 && path[0] == "payment" && path[1] == "status" ->
                orderJson(orders[path[2]] ?: throw ApiError(404, "订单不存在"))
            else -> throw ApiError(404, "接口不存在")
        }
    }

    private fun authorize(exchange: HttpExchange): User {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        return users.firstOrNull { it.id == tokens[token] } ?: throw ApiError(401, "认证失败：令牌无效")
    }

    private fun login(body: JsonObject): JsonElement {
        val account = body.text("account").ifBlank { body.text("username") }.trim()
        val user = users.firstOrNull { it.username == account || it.email.equals(account, ignoreCase = true) }
        if (user == null || !passwordMatches(user, body.text("password"))) throw ApiError(400, "用户名或密码错误")
        val token = randomHex(32)
        tokens[token] = user.id
        refreshPeriod(user)
        return buildJsonObject {
            put("token", token)
            put("access_token", token)
            put("displayName", user.username)
            put("email", user.email)
            put("plan", user.plan)
            put("usedQuota", user.used)
            put("monthlyQuota", monthlyLimit(user))
            put("user_info", userJson(user))
            put("billing", billingJson(user))
        }
    }

    private fun register(body: JsonObject): JsonElement {
        val username = body.text("username").trim()
        val email = body.text("email").trim()
        val password = body.text("password")
        when {
            username.isBlank() || email.isBlank() || password.isBlank() -> throw ApiError(400, "用户名、邮箱和密码不能为空")
            password != body.text("confirm_password") -> throw ApiError(400, "两次输入的密码不一致")
        }
        checkUnique(null, username, email)
        val user = User(nextId++, username, email, body.text("phone").trim())
        setPassword(user, password)
        users += user
        return buildJsonObject { put("success", true); put("user", userJson(user)) }
    }

    private fun sendResetCode(body: JsonObject): JsonElement {
        val email = body.text("email").trim().lowercase()
        if (users.none { it.email.lowercase() == email }) throw ApiError(400, "该邮箱未注册")
        val code = "%06d".format(random.nextInt(1_000_000))
        resetCodes[email] = code
        log.info("password reset code for $email: $code")
        return buildJsonObject { put("success", true); put("msg", "验证码已发送") }
    }

    private fun resetPassword(body: JsonObject): JsonElement {
        val email = body.text("email").trim().lowercase()
        val code = resetCodes[email]
        if (code == null || code != body.text("code").trim()) throw ApiError(400, "验证码错误或已过期")
        if (body.text("new_password").isBlank()) throw ApiError(400, "新密码不能为空")
        setPassword(users.first { it.email.lowercase() == email }, body.text("new_password"))
        resetCodes.remove(email)
        return buildJsonObject { put("success", true); put("msg", "密码已重置") }
    }

    private fun updateProfile(user: User, id: String, body: JsonObject): JsonElement {
        if (id != user.id.toString()) throw ApiError(403, "无权修改其他用户的信息")
        val username = body.text("username").trim().ifBlank { user.username }
        val email = body.text("email").trim().ifBlank { user.email }
        checkUnique(user, username, email)
        user.username = username
        user.email = email
        user.phone = body.text("phone").trim()
        return buildJsonObject { put("success", true); put("user", userJson(user)) }
    }

    private fun changePassword(user: User, id: String, body: JsonObject): JsonElement {
        if (id != user.id.toString()) throw ApiError(403, "无权修改其他用户的信息")
        if (!passwordMatches(user, body.text("old_password"))) throw ApiError(400, "原密码错误")
        if (body.text("new_password").isBlank()) throw ApiError(400, "新密码不能为空")
        setPassword(user, body.text("new_password"))
        return buildJsonObject { put("success", true); put("msg", "密码已修改") }
    }

    private fun storeFeedback(exchange: HttpExchange, body: JsonObject): JsonElement {
        val userId = if (exchange.requestHeaders.containsKey("Authorization")) authorize(exchange).id else null
        val content = body.text("content").trim()
        if (content.isBlank()) throw ApiError(400, "反馈内容不能为空")
        feedback += StubFeedback(userId, content, (body["contact"] as? JsonPrimitive)?.contentOrNull)
        return buildJsonObject { put("success", true); put("msg", "感谢您的反馈") }
    }

    // A file is accepted when it is new, when no expected hash is sent, or when the stored hash
    // still equals the expected one; otherwise another device changed it first.
    private fun saveFile(user: User, body: JsonObject): CloudFile {
        val fileName = body.text("filename").trim()
        val data = body["data"]
        if (fileName.isBlank() || data == null || data is JsonNull) throw ApiError(400, "文件名和项目数据不能为空")
        val expectedHash = body.text("expected_hash")
        val existing = files.values.firstOrNull { it.ownerId == user.id && it.fileName.equals(fileName, ignoreCase = true) }
        if (existing != null && expectedHash.isNotBlank() && expectedHash != existing.hash) {
            throw ApiError(409, "云端文件已在其他设备修改，请先同步后再上传")
        }
        val file = existing ?: CloudFile(nextId++, user.id, fileName, now()).also { files[it.id] = it }
        val canonical = canonicalJson(data)
        file.displayName = body.text("display_name").ifBlank { fileName.removeSuffix(".json") }
        file.sourceClient = body.text("source_client")
        file.clientUpdatedAt = body.text("client_updated_at")
        file.data = data
        file.hash = sha256(canonical)
        file.size = canonical.toByteArray(Charsets.UTF_8).size.toLong()
        file.updatedAt = now()
        return file
    }

    private fun push(user: User, body: JsonObject): JsonElement {
        val saved = mutableListOf<JsonElement>()
        val conflicts = mutableListOf<JsonElement>()
        val errors = mutableListOf<JsonElement>()
        body["files"]?.jsonArray.orEmpty().forEach { item ->
            val upload = item.jsonObject
            try {
                saved += fileJson(saveFile(user, upload), withData = false)
            } catch (error: ApiError) {
                val issue = buildJsonObject { put("filename", upload.text("filename")); put("detail", error.detail) }
                if (error.status == 409) conflicts += issue else errors += issue
            }
        }
        return buildJsonObject {
            put("success", conflicts.isEmpty() && errors.isEmpty())
            put("files", JsonArray(saved))
            put("conflicts", JsonArray(conflicts))
            put("errors", JsonArray(errors))
        }
    }

    private fun withinQuota(user: User): User {
        refreshPeriod(user)
        val limit = monthlyLimit(user)
        if (limit >= 0 && user.used >= limit) throw ApiError(403, "本月计算次数已用完")
        return user
    }

    private fun createOrder(user: User, body: JsonObject): JsonElement {
        val planType = body.text("plan_type")
        val (amount, label) = PLANS[planType] ?: throw ApiError(400, "不支持的套餐")
        val payMethod = body.text("pay_method")
        if (payMethod !in setOf("alipay", "wechat")) throw ApiError(400, "不支持的支付方式")
        val created = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val order = Order(
            "PAY" + created.epochSecond + "%06d".format(random.nextInt(1_000_000)),
            user.id, planType, amount, payMethod, created.plus(30, ChronoUnit.MINUTES).toString(), created.toString()
        )
        orders[order.orderNo] = order
        return buildJsonObject {
            put("order_no", order.orderNo)
            put("amount", amount)
            put("plan_type", planType)
            put("plan_label", label)
            put("pay_method", payMethod)
            put("expire_at", order.expireAt)
            put("created_at", order.createdAt)
        }
    }

    private fun claimOrder(user: User, body: JsonObject): JsonElement {
        val order = orders[body.text("order_no")]?.takeIf { it.userId == user.id } ?: throw ApiError(404, "订单不存在")
        if (order.status == "pending") order.status = "claimed"
        val message = if (order.status == "verified") "订单已确认" else "已提交付款确认，请等待管理员审核"
        return buildJsonObject { put("msg", message); put("status", order.status) }
    }

    private fun orderJson(order: Order) = buildJsonObject {
        put("order_no", order.orderNo)
        put("plan_type", order.planType)
        put("amount", order.amount)
        put("pay_method", order.payMethod)
        put("status", order.status)
        put("paid_at", order.paidAt)
        put("verified_at", order.verifiedAt)
        put("expire_at", order.expireAt)
        put("created_at", order.createdAt)
    }

    private fun checkUnique(self: User?, username: String, email: String) {
        val others = users.filter { it !== self }
        if (others.any { it.username == username }) throw ApiError(400, "用户名已存在")
        if (others.any { it.email.equals(email, ignoreCase = true) }) throw ApiError(400, "邮箱已被注册")
    }

    private fun setPassword(user: User, password: String) {
        user.salt = ByteArray(16).also(random::nextBytes)
        user.passwordHash = hashPassword(password, user.salt)
    }

    private fun passwordMatches(user: User, password: String) =
        MessageDigest.isEqual(user.passwordHash, hashPassword(password, user.salt))

    private fun hashPassword(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    // The count starts again each calendar month; an expired monthly plan falls back to free.
    private fun refreshPeriod(user: User) {
        val month = YearMonth.now(ZoneOffset.UTC).toString()
        if (user.periodMonth != month) {
            user.periodMonth = month
            user.used = 0
        }
        if (user.plan == "monthly" && user.expiresAt?.let(Instant::parse)?.isBefore(Instant.now()) == true) {
            user.plan = "free"
            user.expiresAt = null
        }
    }

    private fun monthlyLimit(user: User) = if (user.plan == "free") freeMonthlyLimit else -1

    private fun billingJson(user: User) = buildJsonObject {
        put("plan_code", user.plan)
        put("used", user.used)
        put("monthly_limit", monthlyLimit(user))
        put("period_month", user.periodMonth)
        put("expires_at", user.expiresAt)
    }

    private fun billingReply(user: User): JsonElement {
        refreshPeriod(user)
        return buildJsonObject { put("billing", billingJson(user)) }
    }

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id)
        put("username", user.username)
        put("email", user.email)
        put("phone", user.phone)
    }

    private fun fileJson(file: CloudFile, withData: Boolean) = buildJsonObject {
        put("id", file.id)
        put("filename", file.fileName)
        put("display_name", file.displayName)
        put("name", file.displayName)
        put("file_size", file.size)
        put("size", file.size)
        put("content_hash", file.hash)
        put("source_client", file.sourceClient)
        put("client_updated_at", file.clientUpdatedAt)
        put("created_at", file.createdAt)
        put("updated_at", file.updatedAt)
        put("status", "active")
        if (withData) put("data", file.data)
    }

    private fun filesReply(user: User, withData: Boolean) = buildJsonObject {
        put("success", true)
        put("files", buildJsonArray {
            files.values.filter { it.ownerId == user.id }.sortedBy { it.id }.forEach { add(fileJson(it, withData)) }
        })
    }

    private fun detail(text: String) = buildJsonObject { put("detail", text) }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    private companion object {
        val PLANS = mapOf("monthly" to (50.0 to "月租版"), "lifetime" to (500.0 to "一次性购买"))

        // The app's canonical form (canonicalJson in ui/shell/AdjustAppActions.kt): object keys sorted, entries and
        // items joined by joinToString's default ", ", no other whitespace.
        fun canonicalJson(element: JsonElement): String = when (element) {
            is JsonObject -> element.entries.sortedBy { it.key }
                .joinToString(prefix = "{", postfix = "}") { (key, value) -> "${JsonPrimitive(key)}:${canonicalJson(value)}" }
            is JsonArray -> element.joinToString(prefix = "[", postfix = "]") { canonicalJson(it) }
            else -> element.toString()
        }

        fun sha256(text: String) =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
