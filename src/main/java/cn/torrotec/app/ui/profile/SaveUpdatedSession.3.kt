package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore

suspend fun saveUpdatedSession(
    sessionStore: UserSessionStore,
    updated: UserSession
) {
        // No IO switch and no state update here; the caller chooses the dispatcher.
        sessionStore.save(updated)
}
