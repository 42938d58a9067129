/*
 * Requests the cloud project list from the API client using only the session's token.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.user.UserSession

internal suspend fun listRemoteCloudProjects(
    apiClient: AdjustApiClient,
    session: UserSession,
) = apiClient.listCloudProjects(session.token)
