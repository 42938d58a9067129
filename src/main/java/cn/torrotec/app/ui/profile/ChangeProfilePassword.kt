/*
 * Changes the signed-in user's password. It first resolves a session that carries a user id and
 * publishes that session to the Compose session and profile states. It then sends the old and new
 * passwords on the IO dispatcher and reports each stage through the status callback.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.MutableState
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AdjustApiClient.changeProfilePassword(
    session: UserSession?,
    sessionState: MutableState<UserSession?>,
    profileState: MutableState<ProfileUserState>,
    sessionStore: UserSessionStore,
    oldPassword: String,
    newPassword: String,
    updateStatus: (String) -> Unit
) {
    updateStatus("正在修改密码...")
    // A null result means no usable session, so the method stops before any request is made.
    val current = session.resolveSessionUserId(this, sessionStore)
    if (current == null) {
        updateStatus("请重新登录后再修改密码。")
        return
    }
    // Both states are set before the request, so the profile shows the resolved session even when
    // the change then fails.
    sessionState.value = current
    profileState.value = ProfileUserState.fromSession(current)
    when (val result = withContext(Dispatchers.IO) {
        changePassword(
            current.token,
            current.userId,
            oldPassword,
            newPassword
        )
    }) {
        is ApiResult.Success -> updateStatus("密码已修改。")
        is ApiResult.Failure -> updateStatus(result.message)
    }
}
