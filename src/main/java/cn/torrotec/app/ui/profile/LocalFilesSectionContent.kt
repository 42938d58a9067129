/*
 * Lays out the body of a local files card inside the caller's column, and the caller owns every
 * piece of state through the MutableState holders and callbacks passed in. The selected kind
 * decides whether the project list or the export list is shown. Both lists arrive already
 * filtered, so the keyword is read here only to choose an empty-state message. Rename and delete
 * do no work here: they only record the chosen file in caller-owned state for other UI to act on.
 * Open, share, import and refresh go straight to the callbacks.
 */
package cn.torrotec.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import cn.torrotec.app.data.file.ExportedResultFile

// Body of the local files section card: kind tabs with import button, status line, file list and refresh button.
@Composable
internal fun ColumnScope.LocalFilesSectionContent(
    status: String,
    filteredProjects: List<CloudUploadPayload>,
    filteredExports: List<ExportedResultFile>,
    onImport: () -> Unit,
    selectedKindState: MutableState<LocalFileKind>,
    keywordState: MutableState<String>,
    onOpenProject: (CloudUploadPayload) -> Unit,
    onShareExport: (ExportedResultFile) -> Unit,
    renameTargetState: MutableState<ExportedResultFile?>,
    renameTextState: MutableState<String>,
    deleteTargetState: MutableState<ExportedResultFile?>,
    onRefresh: () -> Unit,
) {
    // Header
    Row(
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Choosing a tab writes straight into the caller's kind state, and that recomposes the
        // list section below. weight(1f) gives the tabs all the row width left over after the
        // fixed 48dp import button.
        LocalFileTabs(
            selected = selectedKindState.value,
            onSelect = { selectedKindState.value = it },
            modifier = Modifier.weight(1f),
        )
        // The import control is a fixed 48dp circle, and a tap only calls onImport. Picking and
        // copying files is left to the caller.
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(ADColors.tabSelectedBlue, CircleShape)
                .clickable(onClick = onImport),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no visible text, so contentDescription is the only label that
            // accessibility services get for this button.
            Icon(
                imageVector = ADIcons.add,
                contentDescription = "\u5bfc\u5165",
                modifier = Modifier.size(26.dp),
                tint = ADColors.surface,
            )
        }
    }

    // Status
    Text(
        text = status,
        style = MaterialTheme.typography.bodyMedium,
        color = ADColors.textSecondary,
    )

    // List
    if (selectedKindState.value == LocalFileKind.Projects) {
        // An empty filtered list can mean nothing is stored or that the keyword matched nothing.
        // isBlank tells the two apart, so a keyword of only spaces, such as "  ", still shows the
        // no-filter message.
        if (filteredProjects.isEmpty()) {
            Text(
                text = if (keywordState.value.isBlank()) "\u672c\u5730\u9879\u76ee\u76ee\u5f55\u4e3a\u7a7a\u3002" else "\u6ca1\u6709\u5339\u914d\u7684\u672c\u5730\u9879\u76ee\u3002",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md))
                    .padding(14.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = ADColors.textSecondary,
            )
        } else {
            // Each row's lambda captures its own project, so a tap opens exactly that item. The
            // rows have no keys, so Compose tracks them by position.
            filteredProjects.forEach { project ->
                LocalProjectRow(project = project, onClick = { onOpenProject(project) })
            }
        }
    } else {
        // Export files follow the same two-message empty-state rule as projects, based on whether
        // the keyword is blank.
        if (filteredExports.isEmpty()) {
            Text(
                text = if (keywordState.value.isBlank()) "\u6682\u65e0\u5bfc\u51fa\u6210\u679c\u6587\u4ef6\u3002" else "\u6ca1\u6709\u5339\u914d\u7684\u5bfc\u51fa\u6210\u679c\u3002",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md))
                    .padding(14.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = ADColors.textSecondary,
            )
        } else {
            // Rename stores the target file and seeds the edit text with file.name, so an editor
            // watching these states opens already filled in. Delete only marks deleteTargetState;
            // any confirmation and the actual removal happen wherever that state is observed.
            filteredExports.forEach { file ->
                ExportFileRow(
                    file = file,
                    onShare = { onShareExport(file) },
                    onRename = {
                        renameTargetState.value = file
                        renameTextState.value = file.name
                    },
                    onDelete = { deleteTargetState.value = file },
                )
            }
        }
    }

    // Refresh button
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        // Refresh is passed straight to the caller. Neither the tab selection nor the keyword is
        // reset here.
        ADCapsuleButton(
            text = "\u5237\u65b0",
            icon = ADIcons.refresh,
            onClick = onRefresh,
        )
    }
}
