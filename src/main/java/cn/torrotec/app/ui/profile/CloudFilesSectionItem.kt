/*
 * Wraps the cloud files body in a section card for use as an item of a lazy list, passing all ten
 * constructor values through unchanged. A new body is built each time the card content composes,
 * and the body holds no state of its own. The selected tab lives in the caller's selectedTabState,
 * so it survives these rebuilds.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.data.remote.CloudProjectDto

/** 云端文件列表项：用卡片包裹 [CloudFilesSectionBody]。 */
internal class CloudFilesSectionItem(
    private val filteredRemote: List<CloudProjectDto>,
    private val filteredLocal: List<CloudUploadPayload>,
    private val status: String,
    private val search: String,
    private val onRefresh: () -> Unit,
    private val onSyncLocalProjects: () -> Unit,
    private val selectedTabState: MutableState<CloudFileTab>,
    private val currentProjectUpload: CloudUploadPayload?,
    private val onOpenProject: (CloudProjectDto) -> Unit,
    private val onUploadLocalProject: (CloudUploadPayload) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ADSectionCard {
            // The card's content receiver is passed as the ColumnScope that the body's invoke
            // expects.
            CloudFilesSectionBody(
                filteredRemote = filteredRemote,
                filteredLocal = filteredLocal,
                status = status,
                search = search,
                onRefresh = onRefresh,
                onSyncLocalProjects = onSyncLocalProjects,
                selectedTabState = selectedTabState,
                currentProjectUpload = currentProjectUpload,
                onOpenProject = onOpenProject,
                onUploadLocalProject = onUploadLocalProject
            )(this)
        }
    }

}
