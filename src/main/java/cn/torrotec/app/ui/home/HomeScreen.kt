/*
 * Renders the home page as one LazyColumn. It shows a header naming the open project, four action
 * tiles and the sample projects, then a source switch whose choice decides which rows follow. Only
 * the selected source is kept here; the lists, the status text and all actions come from the
 * caller, and taps report back through callbacks. Choosing Cloud calls onRefreshCloudProjects, and
 * HomeProjectRow draws sample, recent and cloud rows alike.
 */
package cn.torrotec.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADCapsuleButton
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIconBox
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADPillTone
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.core.design.ADSegmentedControl
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.ADStatusPill
import cn.torrotec.app.data.file.RecentProjectRecord
import cn.torrotec.app.data.file.isSampleProjectRecord
import cn.torrotec.app.data.remote.CloudProjectDto
import cn.torrotec.app.data.sample.SampleProjectEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HomeScreen(
    sampleEntries: List<SampleProjectEntry>,
    recentProjects: List<RecentProjectRecord>,
    activeFileName: String?,
    activeProjectName: String?,
    cloudProjects: List<CloudProjectDto>,
    cloudStatus: String?,
    onNewProject: () -> Unit,
    onOpenProject: () -> Unit,
    onOpenInstrument: () -> Unit,
    onOpenCloudFiles: () -> Unit,
    onRefreshCloudProjects: () -> Unit,
    onOpenSample: (SampleProjectEntry) -> Unit,
    onOpenRecent: (RecentProjectRecord) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the selected tab across configuration changes and saved-state
    // restoration; it starts as Recent.
    var sourceFilter by rememberSaveable { mutableStateOf(ProjectSourceFilter.Recent) }
    // The lists are rewrapped on every recomposition. The wrappers supply item keys, which must be
    // unique across this whole LazyColumn, including fixed keys such as "header" and "actions", or
    // LazyColumn throws.
    val sampleItems = sampleEntries.map(::HomeSampleProjectItem)
    val recentItems = recentProjects.map(::HomeRecentProjectItem)

    // Showing the cloud list fetches it, so a login made on the profile page shows up here.
    LaunchedEffect(sourceFilter) {
        // The effect restarts on every filter change and also on first composition, so a tab
        // restored as Cloud fetches at once. Switching to Recent starts no request.
        if (sourceFilter == ProjectSourceFilter.Cloud) onRefreshCloudProjects()
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = ADSpacing.page),
        contentPadding = PaddingValues(vertical = ADSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(ADSpacing.md),
    ) {
        item(key = "header") {
            Column(
                verticalArrangement = Arrangement.spacedBy(ADSpacing.xs),
            ) {
                Text("控制网平差", style = MaterialTheme.typography.titleLarge)
                // Example: project "Net A" with file "a.json" shows "Net A · a.json" after the
                // current-project label. A null or blank file name drops the suffix, and a null
                // project name shows the no-project text.
                Text(
                    text = activeProjectName?.let { name ->
                        "当前项目：$name" + activeFileName?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
                    } ?: "尚未打开项目",
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The only capture-free composable lambda of this file is the empty-state card in
        // HomeScreenContent; the section title shares this item so it captures.
        item(key = "actions") {
            Column(verticalArrangement = Arrangement.spacedBy(ADSpacing.md)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
                ) {
                    // Each tile has weight 1, so the four share the row width equally after
                    // spacing.
                    HomeActionTile("新建项目", ADIcons.add, onNewProject, Modifier.weight(1f))
                    HomeActionTile("打开文件", ADIcons.folderOpen, onOpenProject, Modifier.weight(1f))
                    HomeActionTile("连接仪器", ADIcons.bluetooth, onOpenInstrument, Modifier.weight(1f))
                    HomeActionTile("云端文件", ADIcons.cloud, onOpenCloudFiles, Modifier.weight(1f))
                }
                Text("示例项目", style = MaterialTheme.typography.titleMedium)
            }
        }
        // Sample rows are shown under both filters; only the rows after the switch change.
        items(sampleItems, key = { it.key }) { item ->
            val summary = item.entry.summary
            HomeProjectRow(
                icon = ADIcons.dataset,
                title = summary.projectName,
                detail = "${summary.networkType} · ${summary.stationCount} 个点 · ${summary.observationCount} 条观测",
                pill = "示例",
                tone = ADPillTone.Blue,
                onClick = { onOpenSample(item.entry) },
            )
        }
        item(key = "source-filter") {
            ADSegmentedControl(
                items = ProjectSourceFilter.entries,
                selected = sourceFilter,
                label = { it.title },
                modifier = Modifier.padding(top = ADSpacing.sm),
                onSelect = { sourceFilter = it },
            )
        }
        // This when runs while the list is being built, so only the selected source's items exist.
        // Switching tabs replaces those items rather than hiding them.
        when (sourceFilter) {
            ProjectSourceFilter.Recent -> {
                if (recentItems.isEmpty()) {
                    // An empty recent list gets this placeholder item. items over an empty list
                    // adds nothing, so the placeholder and the rows never show together.
                    item(key = "recent-empty", content = HomeScreenContent.emptyRecentProjects)
                }
                items(recentItems, key = { it.key }) { item ->
                    val record = item.record
                    // A blank project name falls back to the file name. The pill and tone come
                    // from the sample: URI prefix, so a recorded sample shows as a sample rather
                    // than a local file.
                    HomeProjectRow(
                        icon = ADIcons.textDoc,
                        title = record.projectName.ifBlank { record.fileName },
                        detail = "${record.fileName} · ${formatOpenedAt(record.openedAt)}",
                        pill = if (record.isSampleProjectRecord()) "示例" else "本地",
                        tone = if (record.isSampleProjectRecord()) ADPillTone.Blue else ADPillTone.Neutral,
                        onClick = { onOpenRecent(record) },
                    )
                }
            }

            ProjectSourceFilter.Cloud -> {
                // The status text takes the remaining width through weight 1, which keeps the
                // refresh button at the row end; a null status shows as empty.
                item(key = "cloud-status") {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = cloudStatus.orEmpty(),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Refresh calls the same callback as the tab effect, so it fetches again
                        // without switching tabs.
                        ADCapsuleButton(text = "刷新", icon = ADIcons.refresh, onClick = onRefreshCloudProjects)
                    }
                }
                // Keys join idText and fileName, so two cloud entries sharing both would collide.
                // The title falls back from displayName to name to fileName. Blank parts are
                // dropped from the detail, so a missing updatedAt leaves just the file name with
                // no separator. Every row calls onOpenCloudFiles without the tapped project.
                items(cloudProjects, key = { "cloud:${it.idText}:${it.fileName}" }) { project ->
                    HomeProjectRow(
                        icon = ADIcons.cloud,
                        title = project.displayName.ifBlank { project.name.ifBlank { project.fileName } },
                        detail = listOf(project.fileName, project.updatedAt).filter { it.isNotBlank() }.joinToString(" · "),
                        pill = "云端",
                        tone = ADPillTone.Green,
                        onClick = onOpenCloudFiles,
                    )
                }
            }
        }
    }
}

/**
 * A plain card with a title above a detail line; it has no click handling.
 */
@Composable
internal fun EmptyProjectCard(title: String, detail: String) {
    ADSectionCard {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        Text(detail, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Clipping comes before clickable, so the press ripple follows the rounded corners. Padding comes
 * after it, so the padded area is part of the touch target.
 */
@Composable
private fun HomeActionTile(text: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(ADRadius.md))
            .clickable(onClick = onClick)
            .padding(vertical = ADSpacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ADIconBox(icon, Modifier.size(48.dp))
        Text(text, color = ADColors.textPrimary, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

@Composable
private fun HomeProjectRow(
    icon: ImageVector,
    title: String,
    detail: String,
    pill: String,
    tone: ADPillTone,
    onClick: () -> Unit,
) {
    // The icon has a fixed 42 dp box and the text column takes the remaining width through weight
    // 1, which keeps the pill at the end. Both text lines stay on one line with an ellipsis.
    ADSectionCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(ADSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ADIconBox(icon, Modifier.size(42.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(detail, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            ADStatusPill(pill, tone)
        }
    }
}

/**
 * openedAt is read as epoch milliseconds and formatted in the device's default time zone, with a
 * new formatter made on each call.
 */
private fun formatOpenedAt(openedAt: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(openedAt))
