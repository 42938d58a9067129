package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore

/**
 * Suspends until the store's save of the updated session returns.
 */
private suspend fun saveUpdatedSession(sessionStore: UserSessionStore, updatedSession: UserSession) {
    sessionStore.save(updatedSession)
}
