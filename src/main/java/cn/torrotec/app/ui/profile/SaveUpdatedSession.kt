package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore

/**
 * Hands the updated session to the store and suspends until its save returns; save failures reach
 * the caller.
 */
internal suspend fun saveUpdatedSession(
    sessionStore: UserSessionStore,
    updated: UserSession
) {
        // No IO switch and no state update here; the caller chooses the dispatcher.
        sessionStore.save(updated)
}
