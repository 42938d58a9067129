/*
 * Compares local project payloads with the cloud list and either reports that nothing needs
 * syncing or stages a sync plan for the caller to confirm. Local payloads are built and the remote
 * list is pulled on the IO dispatcher, then planCloudSync works out the differences. A pull
 * failure stops the run early, and only the status text changes.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.MutableState
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runCloudSync(
    cloudStatus: MutableState<String>,
    buildCloudUploadPayloads: () -> List<CloudUploadPayload>,
    apiClient: AdjustApiClient,
    session: UserSession,
    cloudProjects: MutableState<List<CloudProjectDto>>,
    localProjects: MutableState<List<CloudUploadPayload>>,
    conflictResolution: MutableState<CloudConflictResolution?>,
    pendingSyncPlan: MutableState<CloudSyncPlan?>,
) {
    cloudStatus.value = "正在检查本地和云端文件..."
    val localPayloads = withContext(Dispatchers.IO) { buildCloudUploadPayloads() }
    val remote = withContext(Dispatchers.IO) { apiClient.pullCloudProjects(session.token) }
    if (remote is ApiResult.Failure) {
        cloudStatus.value = remote.message
        return
    }
    // The cast holds because a Failure has already returned above.
    val remoteProjects = (remote as ApiResult.Success<List<CloudProjectDto>>).value
    val syncPlan = withContext(Dispatchers.IO) { planCloudSync(localPayloads, remoteProjects, apiClient, session) }
    cloudProjects.value = remoteProjects
    localProjects.value = localPayloads
    if (!syncPlan.hasChanges) {
        cloudStatus.value = buildString {
            append("本地和云端文件已一致，无需同步。")
            append("\n同名且内容一致：${syncPlan.matchedSameCount} 个。")
            if (syncPlan.skippedLocalFiles.isNotEmpty()) append("\n跳过非项目 JSON 文件：${syncPlan.skippedLocalFiles.size} 个。")
        }
        return
    }
    // Changes are only staged here: the resolution defaults to local-over-cloud, and the plan
    // waits in pendingSyncPlan.
    conflictResolution.value = CloudConflictResolution.LocalOverCloud
    pendingSyncPlan.value = syncPlan
}
