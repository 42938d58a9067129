/*
 * Creates an account and then logs in with the same username and password, using the same
 * health-check-then-call pattern as the login flow. Network and storage calls run on the IO
 * dispatcher, progress and errors go to updateStatus, and the shared states change only after both
 * calls succeed.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.MutableState
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import cn.torrotec.app.data.user.toUserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerAction(
    email: String,
    updateStatus: (String) -> Unit,
    apiClient: AdjustApiClient,
    username: String,
    phone: String,
    password: String,
    confirmPassword: String,
    sessionStore: UserSessionStore,
    userSession: MutableState<UserSession?>,
    userState: MutableState<ProfileUserState>,
    page: MutableState<ProfilePage>
) {
    // Email is the only field checked locally; the others are sent as entered, apart from
    // trimming.
    if (email.trim().isBlank()) {
        updateStatus("请输入邮箱。")
        return
    }

    updateStatus("正在检查服务器...")
    val health = withContext(Dispatchers.IO) { apiClient.health() }
    if (health is ApiResult.Failure) {
        updateStatus("服务器连接失败：请检查 ADJUST-Web 后端是否启动。")
        return
    }

    updateStatus("正在注册...")
    // Username, email and phone are trimmed, but both passwords are sent exactly as typed, spaces
    // included.
    val result = withContext(Dispatchers.IO) {
        apiClient.register(
            username.trim(),
            email.trim(),
            phone.trim(),
            password,
            confirmPassword
        )
    }
    when (result) {
        is ApiResult.Success -> {
            updateStatus("注册成功，正在登录...")
            val loginResult = withContext(Dispatchers.IO) {
                // Logs in with the trimmed username, the same value just registered.
                apiClient.login(username.trim(), password)
            }
            when (loginResult) {
                is ApiResult.Success -> {
                    val session = loginResult.value.toUserSession()
                    withContext(Dispatchers.IO) { sessionStore.save(session) }
                    userSession.value = session
                    userState.value = ProfileUserState.fromSession(session)
                    updateStatus("登录成功")
                    page.value = ProfilePage.Main
                }

                is ApiResult.Failure -> {
                    // Registration has already succeeded here, yet the user stays on the current
                    // page with only this error shown.
                    updateStatus(loginResult.message)
                }
            }
        }

        is ApiResult.Failure -> {
            updateStatus(result.message)
        }
    }
}
