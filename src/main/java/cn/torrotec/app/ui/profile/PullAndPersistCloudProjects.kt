/*
 * Pulls the user's cloud project list, publishes it to Compose state, and hands each decodable
 * project to the caller's persist callback under its file name. The status text moves from a
 * progress message to a summary, or to the failure message.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.runtime.MutableState
import cn.torrotec.app.data.remote.AdjustApiClient
import cn.torrotec.app.data.remote.ApiResult
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.user.UserSession
import cn.torrotec.app.domain.model.RawProjectFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pullAndPersistCloudProjects(
    cloudStatus: MutableState<String>,
    apiClient: AdjustApiClient,
    session: UserSession,
    cloudProjects: MutableState<List<CloudProjectDto>>,
    onPersistCloudProject: (String, RawProjectFile) -> Unit,
) {
    cloudStatus.value = "正在拉取云端项目..."
    // Only the network pull runs on the IO dispatcher; decoding and the persist callback run back
    // on the caller's context.
    when (val pull = withContext(Dispatchers.IO) { apiClient.pullCloudProjects(session.token) }) {
        is ApiResult.Success -> {
            cloudProjects.value = pull.value
            // Only projects whose data could be decoded are saved and counted.
            val persisted = pull.value.mapNotNull { remoteProject ->
                apiClient.decodeCloudProjectData(remoteProject)?.let {
                    onPersistCloudProject(fileNameOrFallback(remoteProject), it)
                    remoteProject
                }
            }
            // An empty list gets its own message; otherwise, for example, 5 pulled with 3 decoded
            // reports 5 and 3.
            cloudStatus.value =
                if (pull.value.isEmpty()) "云端暂无项目。"
                else "已拉取 ${pull.value.size} 个云端项目，已保存 ${persisted.size} 个到本机"
        }
        is ApiResult.Failure -> cloudStatus.value = pull.message
    }
}
