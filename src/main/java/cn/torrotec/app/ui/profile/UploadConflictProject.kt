/*
 * Uploads the local side of a sync conflict with the session token, returning the server's
 * CloudProjectDto or the failure straight from uploadCloudProject.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession

internal suspend fun uploadConflictProject(
    apiClient: AdjustApiClient,
    session: UserSession,
    conflict: CloudSyncConflict
): ApiResult<CloudProjectDto> {
    // Local content is sent with the remote copy's hash.
    return apiClient.uploadCloudProject(
        token = session.token,
        fileName = conflict.local.fileName,
        projectJson = conflict.local.projectJson,
        expectedHash = conflict.remote.contentHash
    )
}
