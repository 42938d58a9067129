/*
 * Downloads one cloud project as a RawProjectFile by its id text, using the session token, and
 * hands the ApiResult back unchanged.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.domain.model.RawProjectFile

internal suspend fun downloadProject(
    apiClient: AdjustApiClient,
    session: UserSession,
    remote: CloudProjectDto
): ApiResult<RawProjectFile> {
    return apiClient.downloadCloudProject(session.token, remote.idText)
}
