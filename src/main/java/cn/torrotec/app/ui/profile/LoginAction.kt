/*
 * Signs a user in from the profile screen by running a server health check, then the login call,
 * each on the IO dispatcher, and reporting every step through updateStatus. Only a successful
 * login touches the shared session, user and page states.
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

internal suspend fun loginAction(
    updateStatus: (String) -> Unit,
    apiClient: AdjustApiClient,
    account: String,
    password: String,
    sessionStore: UserSessionStore,
    userSession: MutableState<UserSession?>,
    userState: MutableState<ProfileUserState>,
    page: MutableState<ProfilePage>
) {
    updateStatus("正在检查服务器...")
    val health = withContext(Dispatchers.IO) { apiClient.health() }
    // Any health failure ends the flow here, so login is never attempted.
    if (health is ApiResult.Failure) {
        updateStatus("服务器连接失败：请检查 ADJUST-Web 后端是否启动。")
        return
    }

    updateStatus("正在登录...")
    val result = withContext(Dispatchers.IO) {
        apiClient.login(account, password)
    }
    when (result) {
        is ApiResult.Success -> {
            val session = result.value.toUserSession()
            // The session is saved before the in-memory states change, so the screen switches only
            // after saving returns.
            withContext(Dispatchers.IO) { sessionStore.save(session) }
            userSession.value = session
            userState.value = ProfileUserState.fromSession(session)
            updateStatus("登录成功")
            page.value = ProfilePage.Main
        }

        is ApiResult.Failure -> {
            // On failure the page and session stay unchanged; only the status text updates.
            updateStatus(result.message)
        }
    }
}
