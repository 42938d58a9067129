/*
 * Wraps the app's HTTP API. Each public method serializes a request body with
 * kotlinx.serialization, adds a Bearer header when a token is non-blank, and passes everything to
 * the private request. request sends the call through the injected HttpTransport and turns the
 * outcome into an ApiResult. A 2xx body goes to the caller's decode lambda; other statuses become
 * messages drawn from the body's detail or message fields, and thrown exceptions also become
 * Failure. Several decoders accept more than one response shape. The file's top-level extensions
 * read an HttpURLConnection response, encode path segments and detect English server error text.
 */
package cn.torrotec.app.data.remote

import cn.torrotec.app.domain.model.RawProjectFile
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Detects common English server or network error text in a response body.
 */
internal fun String.hasEnglishServerError(): Boolean {
    // Matching runs on the lowercased text, and any single substring hit returns true, so
    // "Resource Not Found" also counts.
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
 * Reads the status code first, then the input stream for 2xx or the error stream otherwise. A null
 * stream gives an empty body. disconnect runs in finally even when reading throws, so the
 * connection must not be used after this call.
 */
internal fun HttpURLConnection.useResponse(): ApiHttpResponse {
    try {
        val code = responseCode
        val stream = if (code in 200..299) {
            inputStream
        } else {
            errorStream
        }
        // use closes the stream after all bytes are read, and decodeToString decodes them as
        // UTF-8.
        return ApiHttpResponse(code, stream?.use { it.readBytes().decodeToString() }.orEmpty())
    } finally {
        disconnect()
    }
}

/**
 * URLEncoder does form encoding, which turns spaces into "+". Replacing "+" with "%20" makes the
 * result valid in a path, e.g. "my file" becomes "my%20file". A literal "+" is already encoded as
 * "%2B", so the replacement leaves it alone.
 */
internal fun String.urlPathSegment(): String =
    URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")

class AdjustApiClient(
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val transport: HttpTransport = UrlConnectionTransport()
) {
    // ignoreUnknownKeys lets responses carry fields the DTOs lack. With explicitNulls false, null
    // properties are left out when encoding and missing nullable fields decode as null.
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    // Any 2xx counts as healthy, and the body is ignored.
    fun health(): ApiResult<Unit> = request(method = "GET", path = "/api/health") { Unit }
    // The trimmed account is sent as both username and account; the password is sent exactly as
    // typed.
    fun login(account: String, password: String): ApiResult<LoginResponse> {
        val normalizedAccount = account.trim()
        val body = LoginRequest(
            username = normalizedAccount,
            account = normalizedAccount,
            password = password,
            clientType = "android_app"
        )
        // Passing an empty unauthorizedMessage makes a 401 return Failure("") at once, without
        // parsing the body.
        return request(
            method = "POST",
            path = "/api/auth/login",
            body = json.encodeToString(LoginRequest.serializer(), body),
            unauthorizedMessage = ""
        ) { response ->
            json.decodeFromString(LoginResponse.serializer(), response)
        }
    }

    fun register(
        username: String,
        email: String,
        phone: String,
        password: String,
        confirmPassword: String
    ): ApiResult<Unit> {
        // Unlike login and the profile update, these fields are sent untrimmed.
        val body = RegisterRequest(
            username = username,
            email = email,
            phone = phone,
            password = password,
            confirmPassword = confirmPassword
        )
        return request(
            method = "POST",
            path = "/api/auth/register",
            body = json.encodeToString(RegisterRequest.serializer(), body)
        ) { Unit }
    }

    fun currentUser(token: String): ApiResult<LoginUserInfo> {
        return request(
            method = "GET",
            path = "/api/auth/me",
            headers = authHeaders(token)
        ) { response ->
            json.decodeFromString(LoginUserInfo.serializer(), response)
        }
    }

    fun sendPasswordResetCode(email: String): ApiResult<Unit> {
        // Only the email is trimmed.
        val body = PasswordResetCodeRequest(email = email.trim())
        return request(
            method = "POST",
            path = "/api/users/forgot-password/send-code",
            body = json.encodeToString(PasswordResetCodeRequest.serializer(), body)
        ) { Unit }
    }

    fun resetPassword(email: String, code: String, newPassword: String): ApiResult<Unit> {
        // Email and code are trimmed, but the new password is sent exactly as given.
        val body = PasswordResetRequest(
            email = email.trim(),
            code = code.trim(),
            newPassword = newPassword
        )
        return request(
            method = "POST",
            path = "/api/users/forgot-password/reset",
            body = json.encodeToString(PasswordResetRequest.serializer(), body)
        ) { Unit }
    }

    fun updateUserProfile(
        token: String,
        userId: Int,
        username: String,
        email: String,
        phone: String
    ): ApiResult<UserUpdateResponse> {
        // userId is an Int, so the path needs no encoding; the text fields are trimmed.
        val body = UserUpdateRequest(
            username = username.trim(),
            email = email.trim(),
            phone = phone.trim()
        )
        return request(
            method = "PUT",
            path = "/api/users/$userId",
            body = json.encodeToString(UserUpdateRequest.serializer(), body),
            headers = authHeaders(token)
        ) { response ->
            json.decodeFromString(UserUpdateResponse.serializer(), response)
        }
    }

    fun changePassword(token: String, userId: Int, oldPassword: String, newPassword: String): ApiResult<Unit> {
        val body = PasswordChangeRequest(oldPassword = oldPassword, newPassword = newPassword)
        return request(
            method = "PUT",
            path = "/api/users/$userId/password",
            body = json.encodeToString(PasswordChangeRequest.serializer(), body),
            headers = authHeaders(token)
        ) { Unit }
    }

    fun sendFeedback(content: String, token: String = "", contact: String? = null): ApiResult<Unit> {
        // The token defaults to "", and authHeaders then adds no Authorization header, so the
        // request goes out without credentials.
        val body = FeedbackRequest(content = content, contact = contact)
        return request(
            method = "POST",
            path = "/api/feedback",
            body = json.encodeToString(FeedbackRequest.serializer(), body),
            headers = authHeaders(token)
        ) { Unit }
    }

    fun listCloudProjects(token: String): ApiResult<List<CloudProjectDto>> {
        return request(
            method = "GET",
            path = "/api/cloud/files",
            headers = authHeaders(token)
        ) { response ->
            decodeCloudProjects(response)
        }
    }

    fun downloadCloudProject(token: String, projectId: String): ApiResult<RawProjectFile> {
        // projectId is path-encoded. The body is first read as a wrapper whose file.data holds the
        // project. If file or data is null, the whole body is decoded as RawProjectFile. A
        // decoding exception is caught in request and becomes Failure.
        return request(
            method = "GET",
            path = "/api/cloud/files/${projectId.urlPathSegment()}",
            headers = authHeaders(token)
        ) { response ->
            json.decodeFromString(CloudFileResponse.serializer(), response).file
                ?.data
                ?.let { project -> json.decodeFromJsonElement(RawProjectFile.serializer(), project) }
                ?: json.decodeFromString(RawProjectFile.serializer(), response)
        }
    }

    fun decodeCloudProjectData(project: CloudProjectDto): RawProjectFile? {
        // Returns null when data is absent or fails to decode; it does not throw.
        val raw = project.data ?: return null
        return runCatching { json.decodeFromJsonElement(RawProjectFile.serializer(), raw) }.getOrNull()
    }

    fun uploadCloudProject(
        token: String,
        fileName: String,
        projectJson: String,
        expectedHash: String = ""
    ): ApiResult<CloudProjectDto> {
        // parseToJsonElement runs before request, so invalid projectJson throws to the caller
        // instead of becoming a Failure. displayName drops only a trailing ".json", e.g.
        // "site.json" becomes "site".
        val body = CloudProjectUploadRequest(
            fileName = fileName,
            displayName = fileName.removeSuffix(".json"),
            data = json.parseToJsonElement(projectJson),
            sourceClient = "android_app",
            expectedHash = expectedHash
        )
        // Accepts either a response wrapped in "file" or a bare project object.
        return request(
            method = "POST",
            path = "/api/cloud/files",
            body = json.encodeToString(CloudProjectUploadRequest.serializer(), body),
            headers = authHeaders(token)
        ) { response ->
            json.decodeFromString(CloudFileResponse.serializer(), response).file
                ?: json.decodeFromString(CloudProjectDto.serializer(), response)
        }
    }

    fun uploadCloudProjects(token: String, uploads: List<CloudProjectUploadSpec>): ApiResult<CloudSyncPushResult> {
        // Any invalid projectJson throws here, before anything is sent. An empty list sends an
        // empty files array.
        val files = uploads.map { upload ->
            cloudProjectUploadRequest(upload.fileName, upload.projectJson, upload.expectedHash)
        }
        val body = CloudSyncPushRequest(files = files)
        return request(
            method = "POST",
            path = "/api/cloud/sync/push",
            body = json.encodeToString(CloudSyncPushRequest.serializer(), body),
            headers = authHeaders(token)
        ) { response ->
            json.decodeFromString(CloudSyncPushResult.serializer(), response)
        }
    }

    fun pullCloudProjects(token: String): ApiResult<List<CloudProjectDto>> {
        // Unlike listCloudProjects, only the shape wrapped in "files" is accepted here.
        return request(
            method = "GET",
            path = "/api/cloud/sync/pull",
            headers = authHeaders(token)
        ) { response ->
            json.decodeFromString(CloudFilesResponse.serializer(), response).files
        }
    }

    fun billingStatus(token: String): ApiResult<BillingStatusDto> {
        return request(
            method = "GET",
            path = "/api/billing/status",
            headers = authHeaders(token)
        ) { response ->
            decodeBillingStatus(response)
        }
    }

    // Sends the action name, "adjust" by default, and decodes the returned billing status.
    fun checkCalculationQuota(token: String, action: String = "adjust"): ApiResult<BillingStatusDto> {
        return request(
            method = "POST",
            path = "/api/billing/check-calculate",
            body = json.encodeToString(
                CalculationActionRequest.serializer(),
                CalculationActionRequest(action = action)
            ),
            headers = authHeaders(token)
        ) { response ->
            decodeBillingStatus(response)
        }
    }

    // Same body and decoding as checkCalculationQuota, but sent to the consume endpoint.
    fun consumeCalculationQuota(token: String, action: String = "adjust"): ApiResult<BillingStatusDto> {
        return request(
            method = "POST",
            path = "/api/billing/consume-calculate",
            body = json.encodeToString(
                CalculationActionRequest.serializer(),
                CalculationActionRequest(action = action)
            ),
            headers = authHeaders(token)
        ) { response ->
            decodeBillingStatus(response)
        }
    }

    fun verifyGooglePlayPurchase(
        token: String,
        productId: String,
        purchaseToken: String,
        packageName: String
    ): ApiResult<LoginResponse> {
        // A verified purchase is decoded as a LoginResponse, the same type login returns.
        return request(
            method = "POST",
            path = "/api/billing/google-play/verify",
            body = json.encodeToString(
                GooglePlayPurchaseVerifyRequest.serializer(),
                GooglePlayPurchaseVerifyRequest(
                    productId = productId,
                    purchaseToken = purchaseToken,
                    packageName = packageName
                )
            ),
            headers = authHeaders(token)
        ) { response ->
            json.decodeFromString(LoginResponse.serializer(), response)
        }
    }

    fun createManualPaymentOrder(token: String, planType: String, payMethod: String): ApiResult<ManualPaymentOrderDto> {
        return request(
            method = "POST",
            path = "/api/payment/create",
            body = json.encodeToString(
                ManualPaymentCreateRequest.serializer(),
                ManualPaymentCreateRequest(planType = planType, payMethod = payMethod)
            ),
            headers = authHeaders(token)
        ) { response ->
            json.decodeFromString(ManualPaymentOrderDto.serializer(), response)
        }
    }

    fun claimManualPayment(token: String, orderNo: String, payMethod: String): ApiResult<ManualPaymentClaimResponse> {
        return request(
            method = "POST",
            path = "/api/payment/claim",
            body = json.encodeToString(
                ManualPaymentClaimRequest.serializer(),
                ManualPaymentClaimRequest(orderNo = orderNo, payMethod = payMethod)
            ),
            headers = authHeaders(token)
        ) { response ->
            json.decodeFromString(ManualPaymentClaimResponse.serializer(), response)
        }
    }

    fun manualPaymentStatus(orderNo: String): ApiResult<ManualPaymentStatusDto> {
        // No auth header is sent; orderNo is path-encoded.
        return request(
            method = "GET",
            path = "/api/payment/status/${orderNo.urlPathSegment()}"
        ) { response ->
            json.decodeFromString(ManualPaymentStatusDto.serializer(), response)
        }
    }

    fun endpoint(path: String): String {
        return baseUrl.trimEnd('/') + "/" + path.trimStart('/')
    }

    private fun <T> request(
        method: String,
        path: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        unauthorizedMessage: String? = null,
        decode: (String) -> T
    ): ApiResult<T> {
        // Every public call except decodeCloudProjectData goes through here. Exceptions from the
        // transport and from decode are both caught below.
        return try {
            val response = transport.execute(
                ApiHttpRequest(
                    method = method,
                    url = endpoint(path),
                    body = body,
                    headers = headers
                )
            )
            if (response.code in 200..299) {
                ApiResult.Success(decode(response.body))
            } else if (response.code == 401 && unauthorizedMessage != null) {
                ApiResult.Failure(unauthorizedMessage)
            } else {
                ApiResult.Failure(errorMessage(response.code, response.body))
            }
        } catch (error: IOException) {
            ApiResult.Failure("")
        } catch (error: Exception) {
            // Other exceptions, including decoding errors, keep their message unless it looks like
            // English server error text. A null message also becomes "".
            ApiResult.Failure(error.message?.takeUnless { it.hasEnglishServerError() }.orEmpty())
        }
    }

    private fun authHeaders(token: String): Map<String, String> {
        // A whitespace-only token counts as blank and sends no header.
        return if (token.isBlank()) emptyMap() else mapOf("Authorization" to "Bearer $token")
    }

    // The list may come as a bare array or wrapped in "files" or "projects".
    private fun decodeCloudProjects(response: String): List<CloudProjectDto> {
        // Each recoverCatching step runs only if the one before threw. If all three shapes fail,
        // getOrThrow rethrows the last exception, which request turns into Failure.
        return runCatching {
            json.decodeFromString(ListSerializer(CloudProjectDto.serializer()), response)
        }.recoverCatching {
            json.decodeFromString(CloudFilesResponse.serializer(), response).files
        }.recoverCatching {
            json.decodeFromString(CloudProjectsResponse.serializer(), response).projects
        }.getOrThrow()
    }

    private fun decodeBillingStatus(response: String): BillingStatusDto {
        // Tries the shape wrapped in "billing" first. If that throws or yields null, the whole
        // body is decoded as BillingStatusDto, and that exception, if any, reaches request.
        return runCatching {
            json.decodeFromString(BillingStatusResponse.serializer(), response).billing
        }.getOrNull() ?: json.decodeFromString(BillingStatusDto.serializer(), response)
    }

    private fun cloudProjectUploadRequest(
        fileName: String,
        projectJson: String,
        expectedHash: String = ""
    ): CloudProjectUploadRequest {
        return CloudProjectUploadRequest(
            fileName = fileName,
            displayName = fileName.removeSuffix(".json"),
            data = json.parseToJsonElement(projectJson),
            sourceClient = "android_app",
            expectedHash = expectedHash
        )
    }

    private fun errorMessage(code: Int, body: String): String {
        // Looks up detail.message, then detail as a string, then the top-level message. A detail
        // whose inner lookups give null falls through to the top-level message. A body that is not
        // a JSON object gives null, and blank text counts as absent.
        val detailMessage = runCatching {
            val root = json.parseToJsonElement(body).jsonObject
            root["detail"]?.let { detail ->
                runCatching { detail.jsonObject["message"]?.jsonPrimitive?.contentOrNull }.getOrNull()
                    ?: runCatching { detail.jsonPrimitive.contentOrNull }.getOrNull()
            } ?: root["message"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
            ?.takeIf { it.isNotBlank() }
        // Server-sounding English detail is replaced by a fixed Chinese notice asking the user to
        // retry later or contact the administrator.
        if (detailMessage != null && detailMessage.hasEnglishServerError()) {
            return "服务器接口暂时不可用，请稍后重试或联系管理员。"
        }
        // With no usable message, the status code alone is returned, e.g. a 502 with an HTML body
        // yields "502".
        return detailMessage ?: "$code"
    }

    companion object {
        /**
         * The system property is read on each access, so setting it before a client is created
         * changes that client's default base URL.
         */
        val DEFAULT_BASE_URL: String get() = System.getProperty("adjust.api.baseUrl", "https://api.service.example")
    }
}
