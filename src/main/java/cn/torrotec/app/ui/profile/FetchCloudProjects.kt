/*
 * Lists cloud projects through the API client, sending the session token, and passes its ApiResult
 * back unchanged.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession

suspend fun fetchCloudProjects(
    apiClient: AdjustApiClient,
    session: UserSession
): ApiResult<List<CloudProjectDto>> {
        return apiClient.listCloudProjects(session.token)
}
