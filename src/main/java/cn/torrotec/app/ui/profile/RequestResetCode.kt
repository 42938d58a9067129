/*
 * Requests a password-reset code. It rejects a trimmed email without "@", then checks server
 * health, then sends the code, reporting each step through updateStatus.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestResetCode(
    email: String,
    updateStatus: (String) -> Unit,
    apiClient: AdjustApiClient
) {
    val normalizedEmail = email.trim()
    if (!normalizedEmail.contains("@")) {
        updateStatus("请输入有效的邮箱地址。")
        return
    }

    updateStatus("正在检查服务器...")
    // Both network calls run on Dispatchers.IO, and a health failure returns before any code is
    // sent.
    val health = withContext(Dispatchers.IO) {
        apiClient.health()
    }
    if (health is ApiResult.Failure) {
        updateStatus("服务器连接失败：请检查 ADJUST-Web 后端是否启动。")
        return
    }

    updateStatus("正在发送验证码...")
    val result = withContext(Dispatchers.IO) {
        apiClient.sendPasswordResetCode(normalizedEmail)
    }
    when (result) {
        is ApiResult.Success -> updateStatus("验证码已发送，请查收邮件。")
        is ApiResult.Failure -> updateStatus(result.message)
    }
}
