/*
 * Builds the project input screen as one lazy column. InputScreen holds the view state (region,
 * template choice, expanded station, search text) and passes it, with the project and callbacks,
 * to dataOverviewLazyContent. That function draws the header, data sources, region tabs and each
 * region's content. Only the entry region then adds the search field, the add-station card and the
 * station cards. TemplateSchemeCode decides which observation fields the table and editors show,
 * and dataOverviewTable renders any list of text rows under a header. Project edits never change
 * state here; they leave as new RawProjectFile values through onProjectChange.
 */
package cn.torrotec.app.ui.input

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADCapsuleButton
import cn.torrotec.app.core.design.ADChoiceGroup
import cn.torrotec.app.core.design.ADCircleIconButton
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADFormTextField
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADMetricTile
import cn.torrotec.app.core.design.ADPageHeader
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.core.design.ADSegmentedControl
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.RawObservation
import cn.torrotec.app.domain.model.RawProjectFile
import cn.torrotec.app.domain.model.RawStation
import cn.torrotec.app.domain.model.addingStation

/**
 * Observation entry template: which observation fields the station editor and the overview table
 * show. Trigonometric heights are entered as vertical angle, slope distance and target height.
 */
enum class TemplateSchemeCode(val title: String, val columns: List<String>) {
    General("常规观测", listOf("测站", "目标", "方向", "距离", "高差")),
    TrigHeight("三角高程", listOf("测站", "目标", "竖直角", "斜距", "目标高"));

    /**
     * Station and target always lead, unformatted. Only the three template fields pass through
     * formatNumber, because map binds to the when result before the lists are joined. A null field
     * therefore becomes an empty cell, and a distance of 100.0 shows as 100.
     */
    fun cells(observation: RawObservation): List<String> = listOf(observation.station, observation.target) +
        when (this) {
            General -> listOf(observation.direction, observation.distance, observation.height)
            TrigHeight -> listOf(observation.vangle, observation.slopeDistance, observation.targetHeight)
        }.map(::formatNumber)

    companion object {
        // Until one is chosen, a project with vertical angles opens in the trigonometric template.
        fun of(project: RawProjectFile?): TemplateSchemeCode =
            if (project?.observations.orEmpty().any { it.vangle != null }) TrigHeight else General
    }
}

/**
 * Tab titles are indexed by the region numbers 0, 1 and 2 that selectedRegion holds, and the
 * segmented control looks a title up by that number.
 */
private val regionTitles = listOf("测站录入", "数据总览", "平差成果")

/**
 * All project edits go out through onProjectChange. The screen keeps only view state, which
 * remember holds across recompositions; that state is not saved with the project.
 */
@Composable
fun InputScreen(
    project: RawProjectFile?,
    result: AdjustmentResult?,
    onOpenProjectParameters: () -> Unit,
    onNewProject: () -> Unit,
    onOpenLocalFiles: () -> Unit,
    onOpenProjectFile: () -> Unit,
    onOpenInstrument: () -> Unit,
    onSave: () -> Unit,
    onProjectChange: (RawProjectFile) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Region 0 is station entry, 1 the data overview and 2 the adjustment result. The tab control
    // writes this value and also clears the expanded station.
    val selectedRegion = remember { mutableStateOf(0) }
    // Null means no template has been chosen yet, so the default follows the project's data. Once
    // set, the choice stays even when the project changes.
    val templateScheme = remember { mutableStateOf<TemplateSchemeCode?>(null) }
    // Holds the station's index in the full project list, not its row in the filtered list, so
    // typing a search keeps the same card open.
    val expandedStationIndex = remember { mutableStateOf<Int?>(null) }
    // The search text both filters the cards and becomes the name of a station added inline.
    val stationSearch = remember { mutableStateOf("") }
    // The same fallback rule runs in dataOverviewLazyContent, so table columns, the highlighted
    // template and the trig fields in the editor agree. A blank search trims to the empty string,
    // which every name contains, so all stations show.
    val template = templateScheme.value ?: TemplateSchemeCode.of(project)
    // Stations paired with their index in the project, filtered by the search text.
    val stations = project?.stations.orEmpty()
        .mapIndexed { index, station -> index to station }
        .filter { (_, station) -> station.name.contains(stationSearch.value.trim(), ignoreCase = true) }

    // Items are emitted in order: the shared header and region content first, then, in the entry
    // region only, the search field, the add-station card and the station cards.
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = ADSpacing.page),
        contentPadding = PaddingValues(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(ADSpacing.md),
    ) {
        // Arguments must follow DataOverviewLazyContent's constructor order exactly. With no
        // project open, the counts fall back to "0" and the title to a placeholder. The result tab
        // is offered only once a result exists.
        DataOverviewLazyContent(
            template.columns,
            project,
            onOpenProjectParameters,
            onNewProject,
            onOpenLocalFiles,
            onOpenProjectFile,
            onOpenInstrument,
            result,
            project?.projectName ?: "未打开项目",
            project?.stations?.size?.toString() ?: "0",
            project?.observations?.size?.toString() ?: "0",
            if (result != null) "已完成" else "未计算",
            onSave,
            selectedRegion,
            templateScheme,
            { templateScheme.value = it },
            expandedStationIndex,
            result != null,
        ).invoke(this)
        // Returning from the builder lambda stops item emission here, so regions 1 and 2 show only
        // what dataOverviewLazyContent added.
        if (selectedRegion.value != 0) return@LazyColumn
        item {
            ADFormTextField(
                value = stationSearch.value,
                onValueChange = { stationSearch.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = "搜索点号；新增测站时作为新点号",
            )
        }
        // AddStationItem is handed the project, the change callback and both the expansion and
        // search states, the same inputs addStationInline takes.
        item(content = AddStationItem(project, onProjectChange, expandedStationIndex, stationSearch) as @Composable LazyItemScope.() -> Unit)
        // Keys come from each station's index in the full project. A card therefore keeps its
        // identity and remembered state while the filter hides other stations. The boolean turns
        // on the trig-height fields when that template is active.
        items(
            stations.size,
            StationItemKey({ (it as Pair<*, *>).first as Int }, stations),
            StationItemContentType(DefaultContentType, stations),
            StationItemContent(stations, project, template == TemplateSchemeCode.TrigHeight, onProjectChange, expandedStationIndex)
                as @Composable LazyItemScope.(Int) -> Unit,
        )
    }
}

/**
 * The new station takes its name from the search text; a blank or existing name changes nothing,
 * as addingStation decides. The new station comes first and opens for editing.
 */
internal fun addStationInline(
    project: RawProjectFile?,
    onProjectChange: (RawProjectFile) -> Unit,
    expandedStationIndex: MutableState<Int?>,
    stationSearch: MutableState<String>,
) {
    val current = project ?: return
    val next = current.addingStation(RawStation(stationSearch.value))
    // An identical instance means nothing was added. Returning here keeps the search text and the
    // current expansion untouched.
    if (next === current) return
    onProjectChange(next)
    // Clearing the search brings back the full station list, with the new card open at index 0.
    stationSearch.value = ""
    expandedStationIndex.value = 0
}

// Point names match ignoring surrounding blanks and case, as the input check compares them.
internal fun samePointName(first: String, second: String): Boolean =
    first.trim().equals(second.trim(), ignoreCase = true)

/**
 * Top of the input list: project header with its parameter and save actions, data sources, the
 * region tabs (the result region only once a result exists) and, per region, the entry template
 * or the overview tables.
 */
internal fun dataOverviewLazyContent(
    columns: List<String>,
    project: RawProjectFile?,
    onOpenProjectParameters: () -> Unit,
    onNewProject: () -> Unit,
    onOpenLocalFiles: () -> Unit,
    onOpenProjectFile: () -> Unit,
    onOpenInstrument: () -> Unit,
    result: AdjustmentResult?,
    projectTitle: String,
    stationCount: String,
    observationCount: String,
    resultStatus: String,
    onSave: () -> Unit,
    selectedRegion: MutableState<Int>,
    templateScheme: MutableState<TemplateSchemeCode?>,
    onTemplateSchemeChange: (TemplateSchemeCode) -> Unit,
    expandedStationIndex: MutableState<Int?>,
    showOutcomeThreeRegionTabs: Boolean,
    scope: LazyListScope,
) = with(scope) {
    // Both header actions need an open project and stay disabled without one.
    item {
        ADPageHeader(title = projectTitle) {
            ADCircleIconButton(ADIcons.tune, "项目参数", enabled = project != null, onClick = onOpenProjectParameters)
            ADCircleIconButton(ADIcons.save, "保存项目", enabled = project != null, onClick = onSave)
        }
    }
    item {
        // The tiles show the count and status strings prepared by the caller. The four source
        // buttons sit in two rows of equal-width pairs.
        ADSectionCard(title = "数据来源") {
            Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                ADMetricTile("测站", stationCount)
                ADMetricTile("观测", observationCount)
                ADMetricTile("平差", resultStatus)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                ADCapsuleButton("新建项目", ADIcons.addBox, modifier = Modifier.weight(1f), onClick = onNewProject)
                ADCapsuleButton("本地文件", ADIcons.folderOpen, modifier = Modifier.weight(1f), onClick = onOpenLocalFiles)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                ADCapsuleButton("打开文件", ADIcons.uploadFile, modifier = Modifier.weight(1f), onClick = onOpenProjectFile)
                ADCapsuleButton("连接仪器", ADIcons.bluetooth, modifier = Modifier.weight(1f), onClick = onOpenInstrument)
            }
        }
    }
    item {
        // Without a result only regions 0 and 1 are offered. A stored 2 then shows no region
        // content, because the result branch below also requires a result.
        val regions = if (showOutcomeThreeRegionTabs) listOf(0, 1, 2) else listOf(0, 1)
        ADSegmentedControl(regions, selectedRegion.value, { regionTitles[it] }) {
            selectedRegion.value = it
            // Switching region closes any open station editor.
            expandedStationIndex.value = null
        }
    }
    when (selectedRegion.value) {
        0, 1 -> {
            // This is the same default rule InputScreen applies, so the highlighted choice matches
            // the columns passed in.
            val template = templateScheme.value ?: TemplateSchemeCode.of(project)
            item {
                // Options are keyed by enum name, and valueOf maps the chosen key back to its
                // constant. Both sides come from entries, so every offered key parses.
                ADChoiceGroup(
                    "录入模板",
                    TemplateSchemeCode.entries.map { it.name to it.title },
                    template.name,
                ) { onTemplateSchemeChange(TemplateSchemeCode.valueOf(it)) }
            }
            // The overview region adds a table of every observation in project order, with cells
            // laid out by the active template.
            if (selectedRegion.value == 1) {
                dataOverviewTable(columns, project?.observations.orEmpty().map(template::cells))
            }
        }
        // Coordinates are printed with four decimals, so x = 1.23456 shows as 1.2346. A missing
        // coordinate becomes an empty cell, and region 2 emits nothing until a result exists.
        2 -> if (result != null) {
            dataOverviewTable(
                listOf("点号", "X", "Y", "H"),
                result.stations.map { station ->
                    listOf(station.name) + listOf(station.x, station.y, station.z).map { value -> value?.let { "%.4f".format(it) }.orEmpty() }
                },
            )
        }
    }
}

/**
 * Emits the header row, then a no-data line when rows is empty, then one item per row. The header
 * always shows, so an empty table still names its columns. With no rows, the items call below adds
 * nothing after the placeholder.
 */
@Suppress("UNCHECKED_CAST")
private fun LazyListScope.dataOverviewTable(columns: List<String>, rows: List<List<String>>) {
    item { with(DataOverviewColumnsItem(columns)) { Content() } }
    if (rows.isEmpty()) {
        item { Text("暂无数据", color = ADColors.textSecondary, style = MaterialTheme.typography.bodyMedium) }
    }
    // The key function gives null for every row, which the lazy list replaces by its index key.
    items(
        rows.size,
        DataOverviewRowKey(DataOverviewItemsKey, rows) as (Int) -> Any,
        DataOverviewRowContentType(DefaultContentType, rows),
    ) { index -> with(DataOverviewItemsContent(rows)) { Content(index) } }
}
