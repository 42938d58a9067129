/*
 * Renders the body of the cloud files card: a header row with refresh and sync actions, a tab
 * switch between remote and local projects, an optional status line, and the rows of the selected
 * tab. The caller supplies already filtered lists, the search text, the status message and every
 * action as a callback. This class only reads them and reports clicks back. The one shared state
 * is selectedTabState: the tab switch writes it and the list branch reads it, so a tap on a tab
 * recomposes this body with the other list.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADCapsuleButton
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.data.remote.CloudProjectDto

/** 云端文件卡片内容：标题栏、云端 / 本地标签、状态提示和项目行。 */
internal class CloudFilesSectionBody(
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
    /**
     * Declared as an operator so an instance can be called like a function inside a column, as
     * CloudFilesSectionItem does with CloudFilesSectionBody(...)(this).
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With fill = false the title takes only its text width instead of all free space, so
            // the buttons sit right after it, and the title is the part that narrows when the row
            // is tight.
            Text(
                "文件",
                Modifier.weight(1f, fill = false),
                ADColors.textPrimary,
                style = MaterialTheme.typography.titleMedium
            )
            ADCapsuleButton(
                "刷新",
                ADIcons.refresh,
                onClick = onRefresh
            )
            ADCapsuleButton(
                "同步",
                ADIcons.sync,
                onClick = onSyncLocalProjects
            )
        }
        // Counts come from the filtered lists, so with a search active each tab shows its number
        // of matches rather than its total; the lambda writes the shared state and that write
        // triggers the recomposition.
        CloudFileTabs(
            selectedTabState.value,
            filteredRemote.size,
            filteredLocal.size,
            { selectedTabState.value = it }
        )
        // 空列表提示由下方列表区域显示，这里不重复
        if (status.isNotBlank() && !status.contains("暂无项目") && !status.contains("还没有项目")) {
            Text(
                text = status,
                color = ADColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Any tab value other than Remote falls into the local branch.
        if (selectedTabState.value == CloudFileTab.Remote) {
            if (filteredRemote.isEmpty()) {
                // A blank search means the list itself is empty; otherwise the filter removed
                // every entry. For example, an empty remote list with search "abc" shows the
                // no-match text.
                Text(
                    text = if (search.isBlank()) {
                        "云端还没有项目文件。"
                    } else {
                        "没有匹配的云端文件。"
                    },
                    color = ADColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth()
                        .background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md))
                        .padding(14.dp)
                )
            } else {
                // Rows are emitted directly into the enclosing column, so every project is
                // composed at once rather than lazily; each click lambda captures its own project.
                for (project in filteredRemote) {
                    CloudProjectRow(
                        project,
                        currentProjectUpload,
                        { onOpenProject(project) }
                    )
                }
            }
        } else {
            if (filteredLocal.isEmpty()) {
                Text(
                    text = if (search.isBlank()) {
                        "本地项目目录为空。"
                    } else {
                        "没有匹配的本地文件。"
                    },
                    color = ADColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth()
                        .background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md))
                        .padding(14.dp)
                )
            } else {
                // Local rows use the upload icon and pass their own payload to
                // onUploadLocalProject.
                for (payload in filteredLocal) {
                    LocalProjectRow(
                        payload,
                        ADIcons.uploadFile,
                        { onUploadLocalProject(payload) }
                    )
                }
            }
        }
    }
}
