/*
 * Fetches the remote side of a sync conflict by passing the session token and the remote copy's id
 * text to downloadCloudProject.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.domain.model.RawProjectFile

internal suspend fun downloadConflictProject(
    apiClient: AdjustApiClient,
    session: UserSession,
    conflict: CloudSyncConflict
): ApiResult<RawProjectFile> {
    return apiClient.downloadCloudProject(session.token, conflict.remote.idText)
}
