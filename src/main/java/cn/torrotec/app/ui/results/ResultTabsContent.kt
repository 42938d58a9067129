package cn.torrotec.app.ui.results

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADMetricTile
import cn.torrotec.app.core.design.ADPillTone
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.ADStatusPill
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.ClosureRecord
import cn.torrotec.app.domain.model.GrossErrorLevel
import kotlin.math.abs

private fun Double?.fixed(places: Int): String = this?.let { "%.${places}f".format(it) } ?: "-"

/**
 * The misclosure a record is judged by, with its unit: angle ("), then height (mm), then the
 * no-azimuth traverse value.
 */
internal fun closureMisclosure(record: ClosureRecord): Pair<Double, String>? = when {
    record.angleClosure != null -> record.angleClosure to "\""
    record.hClosure != null -> record.hClosure to "mm"
    record.logClosure != null -> record.logClosure to ""
    else -> null
}

private fun closurePassed(record: ClosureRecord): Boolean =
    closureMisclosure(record)?.let { abs(it.first) <= record.limit } ?: true

/** Report tables of a result; the report tab and every export format show these. */
internal fun reportSections(result: AdjustmentResult): List<ReportUiSection> {
    val summary = result.networkSummary
    val overview = buildList {
        add(listOf("项目名称", result.projectName))
        add(listOf("网型", result.method.title))
        add(listOf("平差信息", result.message))
        add(listOf("单位权中误差", result.unitWeight.fixed(4)))
        result.levelingUnitWeight?.let { add(listOf("水准单位权中误差 (mm)", it.fixed(2))) }
        add(listOf("已知点数", summary.knownPoints.toString()))
        add(listOf("待定点数", summary.unknownPoints.toString()))
        add(listOf("多余观测数", summary.redundancy.toString()))
        add(listOf("迭代次数", summary.iterations.toString()))
        add(listOf("最大点位中误差 (m)", summary.maxPointError.fixed(4)))
        add(listOf("平均点位中误差 (m)", summary.avgPointError.fixed(4)))
        add(listOf("总边长 (m)", summary.totalDistance.fixed(3)))
        add(listOf("平均边长 (m)", summary.averageDistance.fixed(3)))
    }
    return listOf(
        ReportUiSection("平差概况", listOf("项目", "数值"), overview),
        ReportUiSection(
            "坐标成果", listOf("点名", "类型", "X (m)", "Y (m)", "H (m)"),
            result.stations.map { listOf(it.name, it.typeLabel, it.x.fixed(4), it.y.fixed(4), it.z.fixed(4)) }
        ),
        ReportUiSection(
            "闭合差", listOf("编号", "类型", "路线", "闭合差", "限差", "fx (m)", "fy (m)", "fd (m)", "全长 (m)", "K"),
            result.closureRecords.map { record ->
                val misclosure = closureMisclosure(record)
                listOf(
                    record.id.toString(), record.geometry, record.points,
                    misclosure?.let { "${it.first.fixed(2)}${it.second}" } ?: "-", "${record.limit.fixed(2)}${misclosure?.second.orEmpty()}",
                    record.fx.fixed(4), record.fy.fixed(4), record.fd.fixed(4), record.totalDist.fixed(3),
                    if (record.k > 0) "1/${record.k}" else "-"
                )
            }
        ),
        ReportUiSection(
            "方向观测值", listOf("测站", "照准", "观测值", "改正数", "平差值"),
            result.directionRecords.map { listOf(it.station, it.target, it.observed, it.correction, it.adjusted) }
        ),
        ReportUiSection(
            "边长观测值", listOf("测站", "照准", "观测边长 (m)", "改正数", "平差边长 (m)", "方位角"),
            result.distanceRecords.map {
                listOf(it.station, it.target, it.observed.fixed(4), it.correction.fixed(4), it.adjusted.fixed(4), it.azimuth)
            }
        ),
        ReportUiSection(
            "点位误差椭圆", listOf("点名", "mx (m)", "my (m)", "mp (m)", "E (m)", "F (m)", "T"),
            result.ellipses.map { listOf(it.name, it.mx.fixed(4), it.my.fixed(4), it.mp.fixed(4), it.e.fixed(4), it.f.fixed(4), it.t.fixed(4)) }
        ),
        ReportUiSection(
            "相对点位误差", listOf("起点", "终点", "边长 (m)", "mt", "md", "m", "相对精度"),
            result.pointErrorRecords.map {
                listOf(
                    it.station, it.target, it.distance.fixed(4), it.mt.fixed(4), it.md.fixed(4), it.m.fixed(4),
                    if (it.relativeDenominator > 0) "1/${it.relativeDenominator}" else it.relativePrecision.fixed(6)
                )
            }
        ),
        ReportUiSection(
            "高差观测值", listOf("测站", "照准", "距离 (m)", "观测高差 (m)", "残差 (mm)", "平差高差 (m)"),
            result.heightRecords.map {
                listOf(it.station, it.target, it.distance.fixed(3), it.observedHeight.fixed(4), it.residual.fixed(2), it.adjustedHeight.fixed(4))
            }
        ),
        ReportUiSection(
            "水准平差成果", listOf("点名", "改正数 (m)", "平差高差 (m)", "中误差 (mm)", "高程 (m)", "备注"),
            result.levelingResults.map {
                listOf(it.name, it.correction.fixed(4), it.adjustedHeightDiff.fixed(4), it.rmse.fixed(2), it.height.fixed(4), it.note)
            }
        ),
        ReportUiSection(
            "粗差检验", listOf("类型", "测站", "照准", "残差", "标准残差", "等级"),
            result.grossErrorRecords.map {
                listOf(it.kind.title, it.station, it.target, "${it.residual.fixed(4)}${it.residualUnit}", it.standardizedResidual.fixed(2), it.level.title)
            }
        ),
    ).filter { it.rows.isNotEmpty() }
}

@Composable
internal fun ClosuresTabContent(result: AdjustmentResult) {
    if (result.closureRecords.isEmpty()) {
        ResultsTabEmpty("本次平差没有闭合差记录")
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = ADSpacing.md),
        verticalArrangement = Arrangement.spacedBy(ADSpacing.md)
    ) {
        items(result.closureRecords) { record ->
            val misclosure = closureMisclosure(record)
            ADSectionCard {
                Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "#${record.id} ${record.geometry}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = ADColors.textPrimary
                    )
                    if (closurePassed(record)) ADStatusPill("合格", ADPillTone.Green) else ADStatusPill("超限", ADPillTone.Red)
                }
                StationInfoRow("路线", record.points)
                StationInfoRow("点数", record.pointCount.toString())
                if (misclosure != null) {
                    StationInfoRow("闭合差", "${misclosure.first.fixed(2)}${misclosure.second}")
                }
                StationInfoRow("限差", "${record.limit.fixed(2)}${misclosure?.second.orEmpty()}")
                if (record.fd != 0.0 || record.k > 0) {
                    StationInfoRow("fx / fy", "${record.fx.fixed(4)} / ${record.fy.fixed(4)} m")
                    StationInfoRow("全长闭合差 fd", "${record.fd.fixed(4)} m")
                    StationInfoRow("相对闭合差 K", if (record.k > 0) "1/${record.k}" else "-")
                    StationInfoRow("平均边长", "${record.avgDist.fixed(3)} m")
                }
                if (record.totalDist > 0) StationInfoRow("路线长度", "${record.totalDist.fixed(3)} m")
            }
        }
    }
}

@Composable
internal fun ReportTabContent(result: AdjustmentResult) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = ADSpacing.md),
        verticalArrangement = Arrangement.spacedBy(ADSpacing.md)
    ) {
        items(reportSections(result)) { section ->
            ADSectionCard(section.title) {
                Column(Modifier.horizontalScroll(rememberScrollState())) {
                    ReportTableRow(section.columns, header = true)
                    section.rows.forEach { ReportTableRow(it, header = false) }
                }
            }
        }
    }
}

@Composable
private fun ReportTableRow(cells: List<String>, header: Boolean) {
    Row(Modifier.background(if (header) ADColors.surfaceMuted else ADColors.surface)) {
        cells.forEach { cell ->
            Text(
                cell,
                modifier = Modifier.width(if (cells.size == 2) 150.dp else 96.dp).padding(horizontal = 6.dp, vertical = 5.dp),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal,
                color = if (header) ADColors.textSecondary else ADColors.textPrimary,
                maxLines = if (header) 1 else 3,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
internal fun AnalysisTabContent(result: AdjustmentResult) {
    val summary = result.networkSummary
    val closureBars = result.closureRecords.mapNotNull { record ->
        closureMisclosure(record)?.let { (value, unit) ->
            AnalysisBarUiRow(
                "#${record.id} ${record.geometry}",
                if (record.limit > 0) abs(value) / record.limit else 0.0,
                "${value.fixed(2)}$unit / ${record.limit.fixed(2)}$unit",
                danger = !closurePassed(record)
            )
        }
    }
    val residualBars = result.grossErrorRecords
        .sortedByDescending { abs(it.standardizedResidual) }
        .take(10)
        .map {
            AnalysisBarUiRow(
                "${it.kind.title} ${it.station}-${it.target}",
                abs(it.standardizedResidual),
                it.standardizedResidual.fixed(2),
                danger = it.level != GrossErrorLevel.Normal
            )
        }
    // Plane nets rank the point errors of the ellipses, levelling nets the height errors.
    val ranks = if (result.ellipses.isNotEmpty()) {
        result.ellipses.sortedByDescending { it.mp }.take(10).map { AnalysisRankUiRow(it.name, it.mp, " m", 4) }
    } else {
        result.levelingResults.distinctBy { it.name }.sortedByDescending { it.rmse }.take(10).map { AnalysisRankUiRow(it.name, it.rmse, " mm", 2) }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = ADSpacing.md),
        verticalArrangement = Arrangement.spacedBy(ADSpacing.md)
    ) {
        item {
            ADSectionCard("精度概况") {
                Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                    ADMetricTile("单位权中误差", result.unitWeight.fixed(4))
                    ADMetricTile("多余观测", summary.redundancy.toString())
                }
                Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)) {
                    ADMetricTile("已知点", summary.knownPoints.toString())
                    ADMetricTile("待定点", summary.unknownPoints.toString())
                    ADMetricTile("粗差", result.grossErrorRecords.count { it.level != GrossErrorLevel.Normal }.toString())
                }
            }
        }
        if (ranks.isNotEmpty()) {
            item {
                ADSectionCard(if (result.ellipses.isNotEmpty()) "点位中误差排行" else "高程中误差排行") {
                    ranks.forEachIndexed { index, row -> StationInfoRow("${index + 1}. ${row.name}", row.valueText) }
                }
            }
        }
        if (closureBars.isNotEmpty()) {
            // Ratios to the limit: a full bar is the limit, unless one closure exceeds it.
            item { AnalysisBarsCard("闭合差 / 限差", closureBars, maxOf(1.0, closureBars.maxOf { it.value })) }
        }
        if (residualBars.isNotEmpty()) {
            item { AnalysisBarsCard("标准化残差", residualBars, residualBars.maxOf { it.value }) }
        }
    }
}

@Composable
private fun AnalysisBarsCard(title: String, rows: List<AnalysisBarUiRow>, fullScale: Double) {
    val largest = fullScale.takeIf { it > 0 } ?: 1.0
    ADSectionCard(title) {
        rows.forEach { row ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                StationInfoRow(row.name, row.valueText)
                Box(Modifier.fillMaxWidth().height(8.dp).clip(CircleShape).background(ADColors.surfaceMuted)) {
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth((row.value / largest).toFloat().coerceIn(0f, 1f))
                            .clip(CircleShape)
                            .background(if (row.danger) ADColors.danger else ADColors.primary)
                    )
                }
            }
        }
    }
}

@Composable
private fun ResultsTabEmpty(text: String) {
    Box(Modifier.fillMaxSize().padding(ADSpacing.xl), contentAlignment = Alignment.Center) {
        Text(text, style = MaterialTheme.typography.bodyMedium, color = ADColors.textSecondary)
    }
}
