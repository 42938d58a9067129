/*
 * Reports feedback progress through a callback, so the caller decides where it is shown: first a
 * sending message, then a fixed thank-you text on success or the failure's own message.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.user.UserSession

suspend fun submitFeedback(
    updateStatus: (String) -> Unit,
    apiClient: AdjustApiClient,
    content: String,
    session: UserSession,
) {
    updateStatus("正在发送...")
    val message = when (val result = sendFeedbackResult(apiClient, content, session)) {
        is ApiResult.Success -> "反馈已提交，感谢您的支持！"
        is ApiResult.Failure -> result.message
    }
    updateStatus(message)
}
