/*
 * Uploads a local project payload with the session token; unlike the conflict upload, the expected
 * hash is the payload's own contentHash.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession

internal suspend fun uploadProject(
    apiClient: AdjustApiClient,
    session: UserSession,
    local: CloudUploadPayload
): ApiResult<CloudProjectDto> {
    return apiClient.uploadCloudProject(
        token = session.token,
        fileName = local.fileName,
        projectJson = local.projectJson,
        expectedHash = local.contentHash
    )
}
