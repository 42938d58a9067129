/*
 * Sends the feedback text with the session token on the IO dispatcher and returns the ApiResult,
 * leaving all status messages to the caller.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.user.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendFeedbackResult(
    apiClient: AdjustApiClient,
    content: String,
    session: UserSession,
): ApiResult<Unit> = withContext(Dispatchers.IO) {
    apiClient.sendFeedback(content, session.token)
}
