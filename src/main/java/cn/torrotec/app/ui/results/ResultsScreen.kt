/*
 * Draws the results page: a header with a title, a project/method subtitle and an export dropdown,
 * then either an empty state or the tabbed results with their detail dialogs. ResultsScreen keeps
 * all page state in remembered MutableState holders and hands the same holders to
 * ResultsScreenContent, so that content and this screen share one copy of each value. The station
 * and gross-error dialogs are driven purely by state: each opens while its selection holds a value
 * and closes when dismiss resets it to null. ResultFolderTabs is a stateless tab strip that
 * reports clicks by index, and StationInfoRow lays out one row of a detail dialog.
 */
package cn.torrotec.app.ui.results

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cn.torrotec.app.core.design.ADCircleIconButton
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIconBox
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.ClosureRecord
import cn.torrotec.app.domain.model.GrossErrorRecord

/**
 * 处理结果页：标题栏带导出菜单，正文为四个页签；没有结果时显示空状态。
 */
@Composable
fun ResultsScreen(result: AdjustmentResult?, modifier: Modifier = Modifier) {
    // Read once per composition and passed to the dropdown content, which needs an Android Context
    // to export.
    val context = LocalContext.current
    // One shared flag: the download button sets it to true, dismissing the menu sets it to false,
    // and ResultsHeaderDropdownContent receives the same holder.
    val menuExpanded = remember { mutableStateOf(false) }
    // Graph state is keyed on the result, so a new adjustment starts from the fitted view.
    val selectedTab = remember { mutableIntStateOf(0) }
    val canvasZoom = remember(result) { mutableFloatStateOf(1f) }
    val canvasPan = remember(result) { mutableStateOf(Offset.Zero) }
    // These panel and layer options are not keyed on the result, so the user's legend, layer-panel
    // and layer choices carry over between adjustments.
    val legendExpanded = remember { mutableStateOf(false) }
    val showLayerPanel = remember { mutableStateOf(false) }
    val graphLayers = remember { mutableStateOf(GraphLayerOptions()) }
    val showClosurePicker = remember { mutableStateOf(false) }
    // Keyed on the result, so a new result object starts with no selection and any open closure,
    // station or gross-error dialog disappears.
    val selectedClosure = remember(result) { mutableStateOf<ClosureRecord?>(null) }
    val selectedStationName = remember(result) { mutableStateOf<String?>(null) }
    val selectedGrossErrorRecord = remember(result) { mutableStateOf<GrossErrorRecord?>(null) }
    // Not keyed, so the last stored canvas size is kept across results; it stays at IntSize.Zero
    // until something writes it.
    val graphCanvasSize = remember { mutableStateOf(IntSize.Zero) }

    Column(modifier = modifier.fillMaxSize().padding(horizontal = ADSpacing.page, vertical = 14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = ADSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(ADSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title column all the width the export button leaves over, which
            // keeps the button at the end of the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("处理结果", style = MaterialTheme.typography.titleLarge, color = ADColors.textPrimary)
                // For example, a project named "Demo" gives "Demo · " followed by the method
                // title. A null result shows the placeholder instead, and long text is cut to one
                // line with an ellipsis.
                Text(
                    result?.let { "${it.projectName} · ${it.method.title}" } ?: "暂无平差结果",
                    style = MaterialTheme.typography.bodySmall,
                    color = ADColors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Box {
                // Disabled while result is null, so the menu can be opened only when there is
                // something to export.
                ADCircleIconButton(ADIcons.download, "导出成果", enabled = result != null, onClick = { menuExpanded.value = true })
                DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                    // The menu content receives the nullable result and the same menuExpanded
                    // holder that the button and onDismissRequest write.
                    ResultsHeaderDropdownContent(result, context, menuExpanded)
                }
            }
        }
        // Without a result the page shows a centred icon and hint text in place of the tabs.
        if (result == null) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(ADSpacing.md, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ADIconBox(ADIcons.results, Modifier.size(56.dp))
                Text("暂无计算结果", style = MaterialTheme.typography.titleMedium, color = ADColors.textPrimary)
                Text(
                    "请先在录入页导入数据，并在计算页执行平差。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = ADColors.textSecondary,
                    textAlign = TextAlign.Center,
                )
            }
            // Leaves the Column lambda early, so neither the tabs nor the dialogs are composed.
            // Past this point result is smart-cast to non-null.
            return@Column
        }
        // The list order fixes the meaning of selectedTab: 0 is the adjustment graph, 1 closure
        // errors, 2 the survey report and 3 analysis.
        ResultsScreenContent(
            tabs = listOf("平差图", "闭合差", "测量报告", "分析"),
            selectedTab = selectedTab,
            result = result,
            canvasZoom = canvasZoom,
            canvasPan = canvasPan,
            legendExpanded = legendExpanded,
            showLayerPanel = showLayerPanel,
            graphLayers = graphLayers,
            showClosurePicker = showClosurePicker,
            selectedClosure = selectedClosure,
            selectedStationName = selectedStationName,
            selectedGrossErrorRecord = selectedGrossErrorRecord,
            graphCanvasSize = graphCanvasSize,
        )
        // When result.station(name) yields null, no dialog is shown, but selectedStationName keeps
        // its value until something else changes it.
        selectedStationName.value?.let { name -> result.station(name) }?.let { station ->
            val dismiss = { selectedStationName.value = null }
            // The same dismiss lambda serves an outside tap or back press here and the close
            // action inside the content, and both clear the selection.
            Dialog(onDismissRequest = dismiss) {
                Surface(shape = RoundedCornerShape(ADRadius.xl), color = ADColors.surface) {
                    // Ellipse and leveling entries are matched to the station by exact name; the
                    // first match is used, and null is passed when there is none. The trailing ()
                    // invokes the object that StationDetailContent returns.
                    StationDetailContent(
                        station,
                        result.ellipses.firstOrNull { it.name == station.name },
                        result.levelingResults.firstOrNull { it.name == station.name },
                        dismiss,
                    )()
                }
            }
        }
        // Shown independently of the station dialog, so both can be composed when both selections
        // are set.
        selectedGrossErrorRecord.value?.let { record ->
            val dismiss = { selectedGrossErrorRecord.value = null }
            Dialog(onDismissRequest = dismiss) {
                Surface(shape = RoundedCornerShape(ADRadius.xl), color = ADColors.surface) {
                    GrossErrorDetailContent(record, dismiss)
                }
            }
        }
    }
}

/** Folder-like tab strip; the selected tab joins the content below it. */
@Composable
internal fun ResultFolderTabs(tabs: List<String>, selectedTab: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Selection is a plain index comparison, so a selectedTab outside 0 until tabs.size
        // highlights no tab.
        tabs.forEachIndexed { index, title ->
            val selected = index == selectedTab
            // weight(1f) makes all tabs the same width. clip comes before background so the fill
            // gets rounded top corners, and clickable comes before padding so the padded area also
            // responds to taps.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(topStart = ADRadius.sm, topEnd = ADRadius.sm))
                    .background(if (selected) ADColors.surface else ADColors.surfaceMuted)
                    .clickable { onSelect(index) }
                    .padding(vertical = 10.dp),
                color = if (selected) ADColors.tabSelectedBlue else ADColors.textSecondary,
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

/** One label/value line of the detail dialogs. */
@Composable
internal fun StationInfoRow(label: String, value: String) {
    // SpaceBetween pins the label to the left edge and the value to the right edge of the
    // full-width row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodyMedium, color = ADColors.textSecondary)
        Text(value, style = MaterialTheme.typography.bodyMedium, color = ADColors.textPrimary)
    }
}
