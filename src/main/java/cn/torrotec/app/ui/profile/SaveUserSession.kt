/*
 * Persists a user session through the store. The second overload runs the save on the IO
 * dispatcher and only afterwards publishes the session and a ProfileUserState derived from it, so
 * if save throws, both states stay unchanged.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.MutableState
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveUserSession(
    sessionStore: UserSessionStore,
    session: UserSession,
) {
    sessionStore.save(session)
}

internal suspend fun saveUserSession(
    session: UserSession,
    sessionStore: UserSessionStore,
    userSession: MutableState<UserSession?>,
    userState: MutableState<ProfileUserState>
) {
        withContext(Dispatchers.IO) {
            sessionStore.save(session)
        }
        userSession.value = session
        userState.value = ProfileUserState.fromSession(session)
}
