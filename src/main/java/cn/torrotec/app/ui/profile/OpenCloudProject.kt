/*
 * Opens a cloud project: it shows progress in cloudStatus, looks for a stored local copy on the IO
 * dispatcher, and downloads the project only when no local copy is found. On either success it
 * passes the file name and project to onOpenCloudProject, switches the page to Main and shows a
 * done message. A failed download only shows the error text.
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

internal suspend fun openCloudProject(
    project: CloudProjectDto,
    onOpenCloudProject: (String, RawProjectFile) -> Unit,
    cloudStatus: MutableState<String>,
    apiClient: AdjustApiClient,
    page: MutableState<ProfilePage>,
    session: UserSession
) {
    cloudStatus.value = "正在打开 ${displayName(project)}..."
    // Any local copy found by loadLocalProjectData is opened with no network request. The remote
    // download below runs only when it returns null.
    val localProject = withContext(Dispatchers.IO) {
        loadLocalProjectData(apiClient, project)
    }
    if (localProject != null) {
        onOpenCloudProject(fileNameOrFallback(project), localProject)
        page.value = ProfilePage.Main
        cloudStatus.value = "已打开 ${displayName(project)}"
        return
    }

    // The download is also awaited on Dispatchers.IO, so the state writes below run after it
    // finishes.
    when (val result = withContext(Dispatchers.IO) {
        downloadCloudProject(apiClient, session, project)
    }) {
        is ApiResult.Success -> {
            onOpenCloudProject(fileNameOrFallback(project), result.value)
            page.value = ProfilePage.Main
            cloudStatus.value = "已打开 ${displayName(project)}"
        }

        is ApiResult.Failure -> {
            // The page is left unchanged here, so the user stays on the profile screen and sees
            // the error.
            cloudStatus.value = result.message
        }
    }
}
