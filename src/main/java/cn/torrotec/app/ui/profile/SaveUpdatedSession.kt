package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore

/**
 * Hands the updated session to the store; save failures reach the caller.
 */
private suspend fun saveUpdatedSession(store: UserSessionStore, updated: UserSession) = store.save(updated)
