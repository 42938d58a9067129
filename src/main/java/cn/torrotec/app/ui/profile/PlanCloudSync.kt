/*
 * Builds a sync plan from the local upload payloads and the remote projects, giving
 * CloudSyncPlan.make the API client and the session token rather than the whole session.
 */
package cn.torrotec.app.ui.profile

import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession

internal fun planCloudSync(
    uploads: List<CloudUploadPayload>,
    remotes: List<CloudProjectDto>,
    apiClient: AdjustApiClient,
    session: UserSession,
): CloudSyncPlan = CloudSyncPlan.make(
    uploads,
    remotes,
    apiClient,
    session.token,
)
