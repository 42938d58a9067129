/*
 * Sends one local payload to the cloud through the API client, passing the session token and then
 * the payload's file name, project JSON and content hash in that order.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession

internal suspend fun uploadCloudProjectRequest(
    apiClient: AdjustApiClient,
    session: UserSession,
    upload: CloudUploadPayload,
): ApiResult<CloudProjectDto> = apiClient.uploadCloudProject(
    session.token,
    upload.fileName,
    upload.projectJson,
    upload.contentHash,
)
