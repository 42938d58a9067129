/*
 * Uploads a single payload again and reports progress through cloudStatus. The request runs on the
 * IO dispatcher; success leads to a cloud refresh, and failure shows the API's message. Most
 * parameters are passed straight through to refreshCloudProjects.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.MutableState
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.data.user.UserSessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadCloudProjectAgain(
    upload: CloudUploadPayload,
    cloudStatus: MutableState<String>,
    apiClient: AdjustApiClient,
    session: UserSession,
    scope: CoroutineScope,
    userSession: MutableState<UserSession?>,
    authMode: MutableState<ProfileAuthMode>,
    page: MutableState<ProfilePage>,
    buildCloudUploadPayloads: () -> List<CloudUploadPayload>,
    localProjects: MutableState<List<CloudUploadPayload>>,
    localStatus: MutableState<String>,
    cloudProjects: MutableState<List<CloudProjectDto>>,
    sessionStore: UserSessionStore,
    userState: MutableState<ProfileUserState>,
    planStatus: MutableState<String>,
) {
    // The status is set before the request so it shows progress while the upload is pending.
    // Either result branch then overwrites it.
    cloudStatus.value = "正在上传 ${upload.fileName}..."
    // withContext suspends until the upload finishes on IO. It then resumes on the caller's
    // context, so the state writes below happen there.
    when (val result = withContext(Dispatchers.IO) {
        uploadCloudProjectRequest(
            apiClient = apiClient,
            session = session,
            upload = upload,
        )
    }) {
        is ApiResult.Success -> {
            cloudStatus.value = "已上传 ${displayName(result.value)}"
            // On success the status first names the uploaded project. Then refreshCloudProjects
            // gets the same scope and state holders to reload cloud state.
            refreshCloudProjects(
                scope = scope,
                userSession = userSession,
                authMode = authMode,
                page = page,
                cloudStatus = cloudStatus,
                buildCloudUploadPayloads = buildCloudUploadPayloads,
                localProjects = localProjects,
                localStatus = localStatus,
                apiClient = apiClient,
                cloudProjects = cloudProjects,
                sessionStore = sessionStore,
                userState = userState,
                planStatus = planStatus,
            )
        }
        is ApiResult.Failure -> cloudStatus.value = result.message
    }
}
