/*
 * Saves the edited username, email and phone. It resolves and publishes the session, then sends
 * the update on the IO dispatcher. On success it builds a new session from the reply, passes it to
 * the store and republishes it to both states. On failure it only shows the server message, and
 * the session published before the request stays in place.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.MutableState
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AdjustApiClient.saveProfileChanges(
    session: UserSession?,
    sessionState: MutableState<UserSession?>,
    profileState: MutableState<ProfileUserState>,
    sessionStore: UserSessionStore,
    username: String,
    email: String,
    phone: String,
    updateStatus: (String) -> Unit
) {
    updateStatus("正在保存个人信息...")
    // A null result stops the save before any request is made.
    val current = session.resolveSessionUserId(this, sessionStore)
    if (current == null) {
        updateStatus("请重新登录后再修改个人信息。")
        return
    }
    sessionState.value = current
    profileState.value = ProfileUserState.fromSession(current)
    // On success the fallbacks use trimmed input: if the reply has a blank username and the input
    // was " amy ", displayName becomes "amy".
    when (val result = withContext(Dispatchers.IO) {
        updateUserProfile(
            current.token,
            current.userId,
            username,
            email,
            phone
        )
    }) {
        is ApiResult.Success -> {
            // Blank fields in the server reply fall back to the values that were entered
            val next =
                current.copy(
                    displayName = result.value.user.username.ifBlank { username.trim() },
                    email = result.value.user.email.ifBlank { email.trim() },
                    phone = result.value.user.phone.ifBlank { phone.trim() }
                )
            // The store call finishes before the states change, so the UI never shows a session
            // the store has not been given.
            withContext(Dispatchers.IO) {
                saveUpdatedSession(sessionStore, next)
            }
            sessionState.value = next
            profileState.value = ProfileUserState.fromSession(next)
            updateStatus("个人信息已更新。")
        }
        is ApiResult.Failure -> updateStatus(result.message)
    }
}
