/*
 * Fetches one cloud project's file by passing the session token and the project's idText to the
 * API client, returning its result unchanged.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.domain.model.RawProjectFile

internal fun downloadCloudProject(
    apiClient: AdjustApiClient,
    session: UserSession,
    project: CloudProjectDto,
): ApiResult<RawProjectFile> = apiClient.downloadCloudProject(session.token, project.idText)
