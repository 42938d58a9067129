/*
 * Uploads a project for the signed-in session and returns the client's ApiResult unchanged,
 * passing the session token with the payload's file name and JSON.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession

internal fun sendCloudUpload(
    apiClient: AdjustApiClient,
    session: UserSession,
    upload: CloudUploadPayload
): ApiResult<CloudProjectDto> {
    // The fourth parameter keeps its default value.
    return apiClient.uploadCloudProject(
        session.token,
        upload.fileName,
        upload.projectJson
    )
}
