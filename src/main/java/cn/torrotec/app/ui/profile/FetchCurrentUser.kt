/*
 * Suspends on the client's current-user call, passing only the session's token as the credential.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.user.UserSession

internal suspend fun fetchCurrentUser(apiClient: AdjustApiClient, session: UserSession) = apiClient.currentUser(session.token)
