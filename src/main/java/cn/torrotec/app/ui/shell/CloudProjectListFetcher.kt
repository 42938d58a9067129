package cn.torrotec.app.ui.shell

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession

/**
 * Reads session.token on every fetch call, never at construction, so each request uses the
 * session's current token.
 */
internal class CloudProjectListFetcher(
    private val apiClient: AdjustApiClient,
    private val session: UserSession,
) {
    // Lists the cloud projects of the signed-in user for the home screen.
    suspend fun fetch(): ApiResult<List<CloudProjectDto>> = apiClient.listCloudProjects(session.token)
}
