/*
 * Resets a password from an email, code and new password. The checks run in order, the first
 * failing one reports and returns, and the reset call then runs on Dispatchers.IO.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitPasswordReset(
    email: String,
    code: String,
    newPassword: String,
    updateStatus: (String) -> Unit,
    apiClient: AdjustApiClient
) {
    val normalizedEmail = email.trim()
    val normalizedCode = code.trim()

    when {
        !normalizedEmail.contains("@") -> {
            updateStatus("请输入有效的邮箱地址。")
            return
        }
        // The code must be 6 characters after trimming, so " 123456 " passes. The password is not
        // trimmed and needs at least 4 characters.
        normalizedCode.length != 6 -> {
            updateStatus("请输入 6 位验证码。")
            return
        }
        newPassword.length < 4 -> {
            updateStatus("新密码至少 4 个字符。")
            return
        }
    }

    updateStatus("正在重置密码...")
    val result = withContext(Dispatchers.IO) {
        apiClient.resetPassword(normalizedEmail, normalizedCode, newPassword)
    }
    when (result) {
        is ApiResult.Success -> updateStatus("密码已重置，请使用新密码登录。")
        is ApiResult.Failure -> updateStatus(result.message)
    }
}
