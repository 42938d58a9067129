/*
 * Private suspend wrapper returning the store's save result for the given session.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore

private suspend fun saveSession(store: UserSessionStore, session: UserSession) = store.save(session)
