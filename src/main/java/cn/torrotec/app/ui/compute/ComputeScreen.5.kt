package cn.torrotec.app.ui.compute

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.torrotec.app.core.design.ADColors
import cn.torrotec.app.core.design.ADIcons
import cn.torrotec.app.core.design.ADMetricTile
import cn.torrotec.app.core.design.ADPillTone
import cn.torrotec.app.core.design.ADRadius
import cn.torrotec.app.core.design.ADSectionCard
import cn.torrotec.app.core.design.ADSpacing
import cn.torrotec.app.core.design.ADStatusPill
import cn.torrotec.app.domain.model.AdjustmentResult
import cn.torrotec.app.domain.model.AdjustmentScheme
import cn.torrotec.app.domain.model.GrossErrorRecord
import cn.torrotec.app.domain.model.GrossErrorTreatmentRecord

@Composable
private fun GrossErrorDetectionCard(result: AdjustmentResult?, scheme: AdjustmentScheme, disabledObservationCount: Int, treatments: List<GrossErrorTreatmentRecord>, onDisableGrossObservation: (GrossErrorRecord) -> Unit, onRestoreDisabledObservations: () -> Unit) {
    // Every record not rated "正常", largest absolute standardized residual first
    val gross = result?.grossErrorRecords.orEmpty().filter { it.level.title != "正常" }
        .sortedByDescending { kotlin.math.abs(it.standardizedResidual) }
    ADSectionCard("粗差探测") {
        if (result == null) {
            ComputeEmptyState(ADIcons.waveform, "完成平差后显示粗差探测")
            // This leaves only the content lambda, so no metrics, pills or rows render before an
            // adjustment exists.
            return@ADSectionCard
        }
        Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm), verticalAlignment = Alignment.Top) {
            // The overall test passes only when no record is rated anything other than "正常". The
            // pill below uses the same rule.
            ADMetricTile("整体检验", if (gross.isEmpty()) "通过" else "需复核")
            ADMetricTile("可疑观测", gross.size.toString())
            ADMetricTile("已禁用", disabledObservationCount.toString())
            // This maximum spans all records, including those rated "正常", so it can be below the
            // suspect threshold. It shows "-" only when there are no records at all.
            ADMetricTile("最大标准残差", result.grossErrorRecords.maxOfOrNull { kotlin.math.abs(it.standardizedResidual) }?.let { String.format("%.2f", it) } ?: "-")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            ADStatusPill(if (gross.isEmpty()) "通过" else "需复核", if (gross.isEmpty()) ADPillTone.Green else ADPillTone.Orange)
            // The prior unit weight is floored at 0.001 so a zero or negative prior never divides
            // by zero or flips the sign. For example, 1.20 / 0.80 shows 1.50, and a prior of 0
            // divides by 0.001.
            Text("Baarda 数据探测：后验/验前单位权 = ${String.format("%.2f", result.unitWeight / kotlin.math.max(scheme.expectedPriorUnitWeight, 0.001))}，自由度 ${result.networkSummary.redundancy}。按标准化残差和冗余度综合定位可疑观测。", color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            // "恢复" appears only while at least one observation is disabled.
            if (disabledObservationCount > 0) {
                TextButton(onClick = onRestoreDisabledObservations) {
                    Icon(ADIcons.reset, contentDescription = null, modifier = Modifier.size(15.dp))
                    Spacer(Modifier.size(5.dp))
                    Text("恢复")
                }
            }
        }
        if (treatments.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ADColors.primary.copy(alpha = 0.07f), RoundedCornerShape(ADRadius.md))
                    .padding(ADSpacing.md),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text("粗差处理记录", style = MaterialTheme.typography.labelLarge, color = ADColors.textPrimary)
                // Only the first 4 treatments are listed. For example, 6 records give 4 lines plus
                // "另有 2 条".
                treatments.take(4).forEach { item ->
                    Text("${item.type} ${item.station} -> ${item.target}：${item.note}", style = MaterialTheme.typography.bodySmall, color = ADColors.textSecondary)
                }
                if (treatments.size > 4) Text("另有 ${treatments.size - 4} 条禁用观测。", style = MaterialTheme.typography.bodySmall, color = ADColors.textSecondary)
            }
        }
        if (gross.isEmpty()) {
            Text("未发现可探测观测残差", modifier = Modifier.fillMaxWidth().background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md)).padding(ADSpacing.md), color = ADColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        } else {
            // At most 8 suspects are listed. Because of the sort, they are the 8 largest by
            // absolute standardized residual.
            val visibleGross = gross.take(8)
            visibleGross.forEachIndexed { index, record ->
                GrossErrorObservationRow(record, onDisableGrossObservation)
                // Dividers go only between rows, never after the last one.
                if (index < visibleGross.lastIndex) {
                    Box(Modifier.fillMaxWidth().height(1.dp).background(ADColors.stroke.copy(alpha = 0.82f)))
                }
            }
            // For example, 11 suspects give 8 rows and "还有 3 条".
            if (gross.size > visibleGross.size) {
                Text("还有 ${gross.size - visibleGross.size} 条可疑观测，已按标准化残差由大到小排序。", style = MaterialTheme.typography.bodySmall, color = ADColors.textSecondary)
            }
        }
    }
}

@Composable
private fun ComputeEmptyState(icon: ImageVector, text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ADColors.surfaceMuted, RoundedCornerShape(ADRadius.md))
            .padding(ADSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ADSpacing.sm)
    ) {
        Icon(icon, contentDescription = null, tint = ADColors.primary, modifier = Modifier.size(16.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium, color = ADColors.textSecondary)
    }
}

@Composable
private fun GrossErrorObservationRow(record: GrossErrorRecord, onDisableGrossObservation: (GrossErrorRecord) -> Unit) {
    // Levels are matched by title text. Any other non-normal title falls back to blue and the
    // primary color.
    val strong = record.level.title == "显著异常"
    val soft = record.level.title == "可疑"
    val tone = when {
        strong -> ADPillTone.Red
        soft -> ADPillTone.Orange
        else -> ADPillTone.Blue
    }
    val dotColor = when {
        strong -> ADColors.error
        soft -> ADColors.warning
        else -> ADColors.primary
    }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // The pill and observation columns have fixed widths, and the residual and conclusion
        // columns share the remaining width 0.8 : 0.75.
        Box(Modifier.width(150.dp).padding(end = ADSpacing.sm), contentAlignment = Alignment.CenterStart) {
            ADStatusPill(record.level.title, tone)
        }
        Box(Modifier.width(175.dp).padding(end = ADSpacing.sm), contentAlignment = Alignment.CenterStart) {
            Text(
                "${record.type} ${record.from}->${record.to}",
                style = MaterialTheme.typography.bodySmall,
                color = ADColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Row(Modifier.weight(0.8f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Box(Modifier.width(6.dp).height(6.dp).background(dotColor, CircleShape))
            Text(record.standardizedResidual.format(2), style = MaterialTheme.typography.bodyMedium, color = dotColor)
        }
        Box(Modifier.weight(0.75f), contentAlignment = Alignment.CenterStart) {
            Text(record.conclusion, color = ADColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Disabling is offered only for records whose type contains "角" or "方向". Other types still
        // show the button, but it is disabled.
        TextButton(onClick = { onDisableGrossObservation(record) }, enabled = record.type.contains("角") || record.type.contains("方向")) { Text("禁用") }
    }
}
