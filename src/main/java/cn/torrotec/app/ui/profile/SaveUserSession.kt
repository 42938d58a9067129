package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore

/**
 * Suspends until the store's save returns; any failure propagates to the caller.
 */
internal suspend fun saveUserSession(
    sessionStore: UserSessionStore,
    session: UserSession,
) {
    sessionStore.save(session)
}
