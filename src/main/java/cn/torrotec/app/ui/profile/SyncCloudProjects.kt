/*
 * Carries out a cloud sync plan in three passes: it downloads cloud-only projects, uploads
 * local-only ones, then settles each conflict in the direction the chosen resolution gives. Each
 * network call runs on the IO dispatcher and is awaited before the next starts, so transfers
 * happen one at a time in plan order. A failed transfer is skipped and only lowers the counts.
 * After all passes, the status text reports the totals and refreshCloudProjects reloads the lists
 * using the shared UI state passed in.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.MutableState
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import cn.torrotec.app.domain.model.RawProjectFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncCloudProjects(
    plan: CloudSyncPlan,
    resolution: CloudConflictResolution,
    apiClient: AdjustApiClient,
    session: UserSession,
    scope: CoroutineScope,
    userSession: MutableState<UserSession?>,
    authMode: MutableState<ProfileAuthMode>,
    page: MutableState<ProfilePage>,
    cloudStatus: MutableState<String>,
    localProjects: MutableState<List<CloudUploadPayload>>,
    localStatus: MutableState<String>,
    cloudProjects: MutableState<List<CloudProjectDto>>,
    planStatus: MutableState<String>,
    sessionStore: UserSessionStore,
    userState: MutableState<ProfileUserState>,
    buildCloudUploadPayloads: () -> List<CloudUploadPayload>,
    onPersistCloudProject: (String, RawProjectFile) -> Unit,
) {
    // Set before the first suspension so the UI shows progress while the transfers run.
    cloudStatus.value = "正在同步..."
    var uploads = 0
    var downloads = 0
    var overwrites = 0

    plan.downloadOnly.forEach { dto ->
        val result = withContext(Dispatchers.IO) { downloadProject(apiClient, session, dto) }
        // Only a successful download is persisted and counted.
        if (result is ApiResult.Success) {
            onPersistCloudProject(fileNameOrFallback(dto), result.value)
            downloads += 1
        }
    }

    plan.uploadOnly.forEach { local ->
        val result = withContext(Dispatchers.IO) { uploadProject(apiClient, session, local) }
        if (result is ApiResult.Success) {
            uploads += 1
        }
    }

    // One resolution applies to every conflict in the plan.
    plan.conflicts.forEach { conflict ->
        when (resolution) {
            CloudConflictResolution.LocalOverCloud -> {
                val result = withContext(Dispatchers.IO) { uploadConflictProject(apiClient, session, conflict) }
                if (result is ApiResult.Success) {
                    uploads += 1
                }
            }
            CloudConflictResolution.CloudOverLocal -> {
                val result = withContext(Dispatchers.IO) { downloadConflictProject(apiClient, session, conflict) }
                if (result is ApiResult.Success) {
                    // The project is persisted under a name derived from the remote entry.
                    onPersistCloudProject(fileNameOrFallback(conflict.remote), result.value)
                    downloads += 1
                }
            }
        }
        // Every handled conflict counts, whether or not the transfer succeeded.
        overwrites += 1
    }

    // Example: two cloud-only downloads succeed, one local-only upload fails, and three conflicts
    // under LocalOverCloud have one failure, giving uploads 2, downloads 2 and overwrites 3.
    cloudStatus.value = "同步完成：上传 $uploads 个，下载 $downloads 个，覆盖冲突 $overwrites 个。"
    // Runs even when every transfer failed, so the lists always reflect the server afterwards.
    refreshCloudProjects(scope, userSession, authMode, page, cloudStatus, buildCloudUploadPayloads, localProjects, localStatus, apiClient, cloudProjects, sessionStore, userState, planStatus)
}
